/*
 * Shows and edits the settings of the cached default device: how often it sends data, its name,
 * phone number with country code, plate, email, and car brand, type and color. onCreateView binds
 * the views and fills the country, brand and color spinners from cached lists and
 * language-specific raw files. It then fetches the settings from the server when the default
 * device has none, or fills the fields from the settings it already holds. Saving asks for
 * confirmation, builds new settings from the fields and stores them on the device. It sends them
 * only when they differ from the old ones, and puts the old ones back when the request does not
 * return 204.
 */
package ir.selnora.selnora.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;

import com.google.gson.internal.LinkedTreeMap;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.core.Utility;
import ir.selnora.selnora.core.model.Device;
import ir.selnora.selnora.core.model.DeviceConfig;
import ir.selnora.selnora.core.model.Empty;
import ir.selnora.selnora.ui.LaunchActivity;
import ir.selnora.selnora.ui.component.MyToast;
import ir.selnora.selnora.ui.dialog.MyAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeviceConfigFragment extends Fragment {
    private AppCompatSpinner dataSendSpinner, countrySpinner, brandSpinner, typeSpinner, colorSpinner;
    private EditText nameEditText, plateEditText, emailEditText, input_number, country_code;
    private LinearLayout edt_layout;
    /**
     * Replaced in onCreateView by the lines of the colors file; fillField finds a config's color
     * here by exact string match.
     */
    private List<String> colorsList = new ArrayList<>();
    /**
     * One line per brand from the language's cars file, set in onCreateView; brandsList holds each
     * line's first field at the same index.
     */
    private List<String> carsList;
    private List<String> brandsList = new ArrayList<>();
    /**
     * The config's type, stored by fillField so the brand listener can preselect it once it has
     * rebuilt the type spinner.
     */
    private String carType;
    private List lettersList = Arrays.asList("الف", "ب", "پ", "ت", "ث", "ج", "چ", "ح", "خ", "د", "ذ", "ر", "ز", "ژ", "س", "ش", "ص", "ض", "ط", "ظ", "ع", "غ", "ف", "ق", "ک", "گ", "ل", "م", "ن", "و", "ه", "ی");

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_device_config, null);

        ImageButton backBtn = layout.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back button only acts when the host is a LaunchActivity; in any other host
                // the click does nothing.
                if (getContext() instanceof LaunchActivity) {
                    ((LaunchActivity) getContext()).onBackPressed();
                }
            }
        });

        // bindViews must run first, because every field used from here on is assigned there.
        bindViews(layout, savedInstanceState);
        input_number.requestFocus();

        //region country
        ArrayAdapter countryAdapter = new ArrayAdapter<>(layout.getContext(),
                R.layout.item_device_config_spinner, R.id.config_name,
                Cache.countriesList);
        countrySpinner.setAdapter(countryAdapter);

        // The selected position i is passed with the code and number fields to
        // Utility.fillPhoneNumber, so it indexes the same Cache.countriesList the adapter shows.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Utility.fillPhoneNumber(i, country_code, input_number);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        //endregion

        int colors_id, cars_id;
        // "fa" and "ar" each have their own colors and cars files, and any other language uses the
        // _en pair, so both lists always come in the same language.
        if (Cache.getLanguage().equals("fa")) {
            colors_id = R.raw.colors;
            cars_id = R.raw.cars;
        } else if (Cache.getLanguage().equals("ar")) {
            colors_id = R.raw.colors_ar;
            cars_id = R.raw.cars_ar;
        } else {
            colors_id = R.raw.colors_en;
            cars_id = R.raw.cars_en;
        }

        colorsList = Utility.fileToList(colors_id);
        carsList = Utility.fileToList(cars_id);
        // Each line of the cars file is "brand,type,type,...". Brand i in brandsList comes from
        // line i of carsList, so the two lists share indices, also when the view is made again.
        // For example "B,T1,T2" gives brand B with types T1 and T2.
        brandsList.clear();
        // A line without a comma yields the whole line as the brand, because split then returns
        // one element.
        for (int i = 0; i < carsList.size(); i++) {
            String carLines = carsList.get(i);
            String arr[] = carLines.split(",");
            brandsList.add(arr[0]);
        }

        // The adapter shows brandsList in order, so spinner position i maps to line i of carsList
        // in the brand listener below.
        ArrayAdapter brandAdapter = new ArrayAdapter<>(getContext(),
                R.layout.item_device_config_spinner, R.id.config_name,
                brandsList);
        brandSpinner.setAdapter(brandAdapter);

        ArrayAdapter colorAdapter = new ArrayAdapter<>(getContext(),
                R.layout.item_device_config_spinner, R.id.config_name,
                colorsList);
        colorSpinner.setAdapter(colorAdapter);

        Device defaultDevice = Cache.defaultDevice;
        // The server is asked only when a default device exists and holds no config; otherwise the
        // fields are filled straight from the cached config.
        if (defaultDevice != null && defaultDevice.getDeviceConfig() == null) {
            Cache.api.getDeviceConfig(Cache.getDefaultImei()).enqueue(new Callback<HashMap>() {
                @Override
                public void onResponse(Call<HashMap> call, Response<HashMap> response) {
                    // Only 200 is parsed; any other code fills the fields from whatever config the
                    // device still holds.
                    if (response.code() == 200) {
                        HashMap configHash = response.body();
                        // Gson turns a nested JSON object into a LinkedTreeMap when the target is
                        // a raw HashMap, hence this cast; a missing "config" key leaves result
                        // null.
                        LinkedTreeMap<String, Object> result = (LinkedTreeMap<String, Object>) configHash.get("config");

                        if (result != null) {
                            DeviceConfig config = new DeviceConfig();
                            config.setImei(Cache.getDefaultImei());

                            // Each value is copied only when its key is present; fields for
                            // missing keys keep whatever a new DeviceConfig holds.
                            if (result.containsKey("email"))
                                config.setEmail(result.get("email").toString());

                            if (result.containsKey("brand"))
                                config.setBrand(result.get("brand").toString());

                            if (result.containsKey("type"))
                                config.setType(result.get("type").toString());

                            if (result.containsKey("color"))
                                config.setColor(result.get("color").toString());

                            if (result.containsKey("datasendmode"))
                                config.setDatasendmode(result.get("datasendmode").toString());

                            if (result.containsKey("name"))
                                config.setName(result.get("name").toString());

                            if (result.containsKey("plateid"))
                                config.setPlateid(result.get("plateid").toString());

                            if (result.containsKey("phonenumber"))
                                config.setPhonenumber(result.get("phonenumber").toString());

                            Cache.defaultDevice.setDeviceConfig(config);
                            fillField(Cache.defaultDevice.getDeviceConfig());
                        }

                        // The device is saved on every 200 response, also when the body had no
                        // config to store.
                        Cache.defaultDevice.save();
                    } else {
                        fillField(Cache.defaultDevice.getDeviceConfig());
                    }
                }

                @Override
                public void onFailure(Call<HashMap> call, Throwable t) {
                    // The progress layout is hidden before the cached config, possibly null, fills
                    // the fields.
                    Utility.hideProgressLayout(getContext());
                    fillField(Cache.defaultDevice.getDeviceConfig());
                }
            });
        } else {
            fillField(Cache.defaultDevice.getDeviceConfig());
        }

        brandSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Types are the text after the first comma: "B,T1,T2" gives "T1,T2", then [T1,
                // T2]. A line with no comma has indexOf -1, so substring(0) keeps the whole line
                // and the brand becomes its only type.
                if (i >= 0 && i < carsList.size()) {
                    String carLines = carsList.get(i);
                    int index = carLines.indexOf(",");
                    carLines = carLines.substring(index + 1);
                    List carParts = Arrays.asList(carLines.split(","));

                    ArrayAdapter adapter = new ArrayAdapter<>(getContext(),
                            R.layout.item_device_config_spinner, R.id.config_name,
                            carParts);
                    typeSpinner.setAdapter(adapter);
                    // carType comes from fillField; when it is not among these types, indexOf
                    // returns -1.
                    typeSpinner.setSelection(carParts.indexOf(carType));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        View saveBtn = layout.findViewById(R.id.save_btn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming runs setConfigs; the negative button only closes the dialog.
                MyAlertDialog myAlertDialog = new MyAlertDialog(getContext());
                myAlertDialog.setTitle(Utility.getTrans(R.string.save_configs_confirm));
                myAlertDialog.setPositiveButton(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                setConfigs();
                            }
                        })
                        .setNegativeButton(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                            }
                        }).show();
            }
        });

        return layout;
    }

    /**
     * The data send list order matters: position 0 is read as "max" and position 1 as "med" by
     * fillField and initDeviceConfig. savedInstanceState is not read here.
     */
    private void bindViews(View layout, Bundle savedInstanceState) {
        dataSendSpinner = layout.findViewById(R.id.data_send_mode_spinner);
        ArrayList<String> dataSendList = new ArrayList<>();
        dataSendList.add(Utility.getTrans(R.string.momentary_desc));
        dataSendList.add(Utility.getTrans(R.string.optimum));

        ArrayAdapter adapter = new ArrayAdapter<>(getContext(),
                R.layout.item_device_config_spinner, R.id.config_name,
                dataSendList);
        dataSendSpinner.setAdapter(adapter);

        nameEditText = layout.findViewById(R.id.name_edt);
        plateEditText = layout.findViewById(R.id.plate_edit);
        emailEditText = layout.findViewById(R.id.email_edt);

        brandSpinner = layout.findViewById(R.id.brand_spinner);
        typeSpinner = layout.findViewById(R.id.type_spinner);
        colorSpinner = layout.findViewById(R.id.color_spinner);

        input_number = layout.findViewById(R.id.phone_number_edt);
        country_code = layout.findViewById(R.id.phone_country_code);
        edt_layout = layout.findViewById(R.id.edt_layout);

        countrySpinner = layout.findViewById(R.id.country_spinner);
    }

    /**
     * A null config leaves every field untouched. Any data send mode other than "max" selects
     * position 1.
     */
    private void fillField(DeviceConfig config) {
        if (config != null) {
            int dataSendIndex = config.getDatasendmode().equals("max") ? 0 : 1;
            dataSendSpinner.setSelection(dataSendIndex);
            nameEditText.setText(config.getName());

            String phone_number = config.getPhonenumber();
            // The stored number is "code number" separated by a space: "98 123456" puts "+98" in
            // the code field, "123456" in the number field and selects the position of "98" in
            // Cache.codesList. Without a space the whole string goes into the number field with
            // "+98" and country 0.
            String pn_parts[] = phone_number.split(" ");

            if (pn_parts.length > 1) {
                input_number.setText(pn_parts[1]);
                country_code.setText("+" + pn_parts[0]);

                int index = Cache.codesList.indexOf(pn_parts[0]);
                countrySpinner.setSelection(index);
            } else {
                input_number.setText(phone_number);
                country_code.setText("+98");
                countrySpinner.setSelection(0);
            }

            plateEditText.setText(config.getPlateid());
            emailEditText.setText(config.getEmail());

            // carType is set only when the brand is found in brandsList, and it is set before the
            // brand selection below so the brand listener can preselect the type when it fires.
            int brandIndex = brandsList.indexOf(config.getBrand());
            if (brandIndex >= 0 && brandIndex < carsList.size()) {
                String car = carsList.get(brandIndex);
                int index = car.indexOf(",");
                car = car.substring(index + 1);

                List types = Arrays.asList(car.split(","));
                carType = config.getType();
            }

            brandSpinner.setSelection(brandIndex);
            colorSpinner.setSelection(colorsList.indexOf(config.getColor()));
        }
    }

    /**
     * Returns null after a toast when the phone number, the email or a spinner value is not
     * usable; otherwise the new config becomes the device's config at once.
     */
    private DeviceConfig initDeviceConfig() {
        String input_ph_number = input_number.getText().toString();
        String selectedCountryCode = country_code.getText().toString();

        // The normalized number, not the raw text, is both checked and stored.
        input_ph_number = Utility.normalizePhoneNumber(selectedCountryCode, input_ph_number);

        if (!Utility.isPhoneNumberValid(input_ph_number)) {
            MyToast.makeText(getContext(), Utility.getTrans(R.string.invalid_simcard), Toast.LENGTH_SHORT).show();
            return null;
        }

        String plate_ids = plateEditText.getText().toString();

        DeviceConfig myDeviceConfig = new DeviceConfig();
        myDeviceConfig.setImei(Cache.getDefaultImei());

        // Position 0 maps to "max" and any other position to "med", the reverse of fillField's
        // mapping.
        String data_send_mode = dataSendSpinner.getSelectedItemPosition() == 0 ? "max" : "med";
        myDeviceConfig.setDatasendmode(data_send_mode);
        myDeviceConfig.setName(nameEditText.getText().toString());
        myDeviceConfig.setPhonenumber(input_ph_number);
        myDeviceConfig.setPlateid(plate_ids);

        try {
            String email = emailEditText.getText().toString();

            Pattern VALID_EMAIL_ADDRESS_REGEX =
                    Pattern.compile("^[a-z0-9._%+-]+@[a-z0-9.-]+\\.[a-z]{2,6}$");
            if (!email.isEmpty() && !VALID_EMAIL_ADDRESS_REGEX.matcher(email).matches()) {
                MyToast.makeText(getContext(), Utility.getTrans(R.string.invalid_email), Toast.LENGTH_SHORT).show();
                return null;
            }

            // A spinner with no selected item returns null, and toString then throws; the catch
            // below turns that into the invalid info toast.
            String brand = brandSpinner.getSelectedItem().toString();
            String carType = typeSpinner.getSelectedItem().toString();
            String color = colorSpinner.getSelectedItem().toString();

            myDeviceConfig.setEmail(email);
            myDeviceConfig.setBrand(brand);
            myDeviceConfig.setType(carType);
            myDeviceConfig.setColor(color);
        } catch (Exception e) {
            MyToast.makeText(getContext(), Utility.getTrans(R.string.invalid_info), Toast.LENGTH_SHORT).show();
            return null;
        }

        // The new config is stored and saved locally before the server has accepted it; a failed
        // request puts the previous one back.
        Cache.defaultDevice.setDeviceConfig(myDeviceConfig);
        Cache.defaultDevice.save();
        return myDeviceConfig;
    }

    private void setConfigs() {
        // The old config must be read before initDeviceConfig replaces it on the device, so the
        // callbacks still have it to restore.
        final DeviceConfig oldConfig = Cache.defaultDevice.getDeviceConfig();
        final DeviceConfig newConfig = initDeviceConfig();
        if (newConfig == null)
            return;

        // nothing to send when the configuration is unchanged
        if (oldConfig != null && newConfig.getBrand().equals(oldConfig.getBrand()) &&
                newConfig.getColor().equals(oldConfig.getColor()) &&
                newConfig.getDatasendmode().equals(oldConfig.getDatasendmode()) &&
                newConfig.getEmail().equals(oldConfig.getEmail()) &&
                newConfig.getName().equals(oldConfig.getName()) &&
                newConfig.getPhonenumber().equals(oldConfig.getPhonenumber()) &&
                newConfig.getPlateid().equals(oldConfig.getPlateid()) &&
                newConfig.getType().equals(oldConfig.getType())) {
            return;
        }


        // Each field is sent as its own argument of the API call, with the IMEI taken from the
        // default device.
        Call<Empty> call = Cache.api.setDeviceConfig(newConfig.getImei(), newConfig.getName(),
                newConfig.getBrand(), newConfig.getType(), newConfig.getColor(), newConfig.getEmail(),
                newConfig.getPhonenumber(), newConfig.getPlateid(), newConfig.getDatasendmode());

        call.enqueue(new Callback<Empty>() {
            @Override
            public void onResponse(Call<Empty> call, Response<Empty> response) {
                // Only 204 counts as success. Then the device's phone number is updated and a
                // toast is shown; other codes restore the previous config, so saving again sends.
                if (response.code() == 204) {
                    // The new config was already stored and saved by initDeviceConfig, so success
                    // only updates the device's phone number.
                    Cache.defaultDevice.setPhonenumber(newConfig.getPhonenumber());
                    MyToast.makeText(getContext(), Utility.getTrans(R.string.save_configs_success), Toast.LENGTH_SHORT).show();
                } else {
                    Cache.defaultDevice.setDeviceConfig(oldConfig);
                    Cache.defaultDevice.save();
                }
            }

            @Override
            public void onFailure(Call<Empty> call, Throwable t) {
                // A network failure hides the progress layout and restores the old config just as
                // a non-204 response does.
                Utility.hideProgressLayout(getContext());
                Cache.defaultDevice.setDeviceConfig(oldConfig);
                Cache.defaultDevice.save();
            }
        });
    }
}
