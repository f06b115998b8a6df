/*
 * Keeps one shared WebSocket connection to the server, signed in with the stored user id and api
 * key, and applies the JSON updates it pushes to the stored devices, positions, events and the
 * open chat ticket. connectWebSocket builds the client. Its callbacks switch LaunchActivity online
 * or offline, run a ping timer and schedule a reconnect ten seconds after a close. Incoming text
 * other than "pong" goes to parseMessage on the UI thread, which picks one handler by the first
 * matching top-level key. Handlers take the device from Cache.defaultDevice or by an imei query,
 * then save it. The toast and fragment calls use the context that connectWebSocket stores, so a
 * connect call must come first.
 */
package ir.selnora.selnora.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.orm.SugarRecord;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.model.Device;
import ir.selnora.selnora.core.model.Event;
import ir.selnora.selnora.core.model.Message;
import ir.selnora.selnora.core.model.PmConfig;
import ir.selnora.selnora.core.model.Position;
import ir.selnora.selnora.core.model.Ticket;
import ir.selnora.selnora.ui.FragmentHelper;
import ir.selnora.selnora.ui.LaunchActivity;
import ir.selnora.selnora.ui.component.MyToast;
import ir.selnora.selnora.ui.fragment.ChatFragment;
import ir.selnora.selnora.ui.fragment.EventFragment;
import ir.selnora.selnora.ui.fragment.PhoneVerifyFragment;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketController {

	/**
	 * The one shared controller, created on the first getInstance call.
	 */
	private static SocketController instance;
	/**
	 * Null whenever no connection exists. connectWebSocket takes a non-null value to mean a client
	 * already exists and builds no second one, and onClose sets it back to null so that a
	 * reconnect can go ahead.
	 */
	WebSocketClient webSocketClient;
	/**
	 * True from sending a ping until "pong" arrives; if the timer fires while it is still true,
	 * the socket is closed instead of pinged again.
	 */
	boolean pingState = false;
	private Context context;
	private final String TAG = "SocketController";
	Timer timer;
	/**
	 * 60,000 ms, which is both the delay before the first ping and the gap between pings.
	 */
	private final int interval = 60 * 1000 * 1;

	public SocketController() {

	}

	/**
	 * closeBlocking waits for the close to finish, so the caller blocks until then; any exception,
	 * including an interrupt while waiting, is only printed.
	 */
	private void forceClose()  {
		try{
			if (webSocketClient != null) {
				webSocketClient.closeBlocking();
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	public static SocketController getInstance() {
		if (instance == null) {
			instance = new SocketController();
		}
		return instance;
	}

	public boolean isOpen() {
		return webSocketClient != null && webSocketClient.isOpen();
	}

	/**
	 * The text is logged even when the socket is not open, and in that case it is dropped without
	 * being sent.
	 */
	public void send(String s) {
		try {
			if (isOpen())
				webSocketClient.send(s);
			Log.e(TAG, s);
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * The key is an imei and the value is the user id of the device's new master. For example,
	 * value "42" with stored user_id "42" sets ismaster to "true", and any other id sets "false".
	 * Only for the default device does the user get a toast and the dashboard is pushed. An imei
	 * with no stored row makes get(0) throw, and onMessage prints that exception.
	 */
	private void parseDeviceMasterMessage(JSONObject jsonObject) throws JSONException {
		String key = jsonObject.getString("key");
		String value = jsonObject.getString("value");
		String userId = SharedPreferenceHelper.getSharedPreferenceString("user_id", "");
		Device device;
		// The default device is taken from Cache rather than queried, so the change lands on the
		// cached instance.
		if (key.equals(Cache.getDefaultImei())) {
			device = Cache.defaultDevice;
		} else {
			List<Device> devices = SugarRecord.find(Device.class, "imei = ?", key);
			device = devices.get(0);
		}
		device.setIsmaster(value.equals(userId) ? "true" : "false");
		device.save();
		if (Cache.getDefaultImei().equals(key)) {
			if (value.equals(userId)) {
				MyToast.makeText(context, Utility.getTrans(R.string.become_newmaster), Toast.LENGTH_LONG).show();
			} else {
				MyToast.makeText(context, Utility.getTrans(R.string.become_oldmaster), Toast.LENGTH_LONG).show();
			}
			FragmentHelper.getInstance(context).addToStack(Cache.getDashboardFragment());
		}
	}

	private void parseDeviceNameMessage(JSONObject jsonObject) throws JSONException {
		String key = jsonObject.getString("key");
		String value = jsonObject.getString("value");
		Device device;
		if (key.equals(Cache.getDefaultImei())) {
			device = Cache.defaultDevice;
		} else {
			List<Device> devices = SugarRecord.find(Device.class, "imei = ?", key);
			device = devices.get(0);
		}
		device.setNameWithWebSocket(value);
		device.save();
	}

	/**
	 * The event reaches EventFragment only for the default device and only while a fragment
	 * instance exists, but the power state is set for any device. "powerOff" passes true and
	 * "powerOn" passes false; other types leave the power state alone.
	 */
	private void parseLastEventMessage(JSONObject jsonObject) throws JSONException {
		String imei = jsonObject.getString("imei");
		String type = jsonObject.getString("type");
		if (imei.equals(Cache.getDefaultImei())) {
			EventFragment eventFragment = EventFragment.getInstance();
			if (eventFragment != null) {
				Event event = new Event();
				event.setEventid(jsonObject.getLong("eventid"));
				event.setPositionid(jsonObject.getLong("positionid"));
				event.setTime(jsonObject.getLong("servertime"));
				event.setType(type);
				// optJSONObject gives null when attributes are missing or are not an object, so
				// they are optional; toMap turns nested JSON into plain maps and lists.
				JSONObject json = jsonObject.optJSONObject("attributes");
				if (json != null) {
					Map<String, Object> map = toMap(json);
					event.setAttributes(map);
				}
				eventFragment.addNewEvent(event);
			}
		}
		Device device;
		if (imei.equals(Cache.getDefaultImei())) {
			device = Cache.defaultDevice;
		} else {
			List<Device> devices = SugarRecord.find(Device.class, "imei = ?", imei);
			device = devices.get(0);
		}
		if (type.equals("powerOff")) {
			device.setPowerStateWithWebSocket(true);
		} else if (type.equals("powerOn")) {
			device.setPowerStateWithWebSocket(false);
		}
	}

	/**
	 * Acts only when the ticket id equals ChatFragment.ticketId; messages for any other ticket are
	 * ignored. The receiver is the stored user id.
	 */
	private void parseLastMessage(JSONObject jsonObject) throws JSONException {
		int ticketID = jsonObject.getInt("ticketid");
		if (ticketID == ChatFragment.ticketId) {
			Ticket ticket = ChatFragment.currentTicket;
			Message message = new Message(
					jsonObject.getString("senderid"),
					SharedPreferenceHelper.getSharedPreferenceString("user_id", null),
					jsonObject.getInt("messageid"),
					jsonObject.getLong("time"),
					jsonObject.getString("body"),
					jsonObject.getString("status")
			);
			message.setTicket(ticket);
			ticket.setLastMessage(message);
		}
	}

	/**
	 * Builds the maintenance configs and a Position from the payload, saves the position first and
	 * then attaches it to the device and saves the device.
	 */
	private void parseLastPositionMessage(JSONObject jsonObject) throws JSONException {
		String key = jsonObject.getString("imei");
		Device device;
		if (key.equals(Cache.getDefaultImei())) {
			device = Cache.defaultDevice;
		} else {
			List<Device> devices = SugarRecord.find(Device.class, "imei = ?", key);
			device = devices.get(0);
		}

		ArrayList<PmConfig> pmConfigs = new ArrayList<>();
		JSONArray jsonArray = jsonObject.getJSONArray("pmconfigs");
		if (jsonArray != null) {
			int len = jsonArray.length();
			// Each array entry becomes one PmConfig, kept in array order.
			for (int i = 0; i < len; i++) {
				JSONObject jsonPm = (JSONObject) jsonArray.get(i);
				PmConfig pmConfig = new PmConfig(
						jsonPm.getInt("odometerthreshold"),
						jsonPm.getInt("timethreshold"),
						jsonPm.getLong("starttime"),
						jsonPm.getInt("remtime"),
						jsonPm.getLong("remodometer"),
						jsonPm.getString("pmkey")
				);
				pmConfigs.add(pmConfig);
			}
		}

		// Speed and distance are read as long and narrowed to int, and course and voltage are
		// narrowed to float; a speed of 85 stays 85.
		Position p = new Position(
				jsonObject.getLong("positionid"),
				jsonObject.getString("imei"),
				jsonObject.getInt("fixtime"),
				jsonObject.getBoolean("valid"),
				jsonObject.getDouble("latitude"),
				jsonObject.getDouble("longitude"),
				(int) jsonObject.getLong("speed"),
				(int) jsonObject.getLong("distance"),
				(float) jsonObject.getDouble("course"),
				jsonObject.getString("address"),
				(float) jsonObject.getDouble("voltage"),
				jsonObject.getInt("enginestatus"),
				jsonObject.getInt("doorstatus"),
				jsonObject.getInt("gsm"),
				jsonObject.getInt("gps"),
				jsonObject.getBoolean("overspeed"),
				jsonObject.getBoolean("geofence"),
				pmConfigs
		);
		p.save();
		device.setPositionWithWebSocket(p);
		device.save();
	}

	/**
	 * Only the first key found, in this order, is handled, and only the first element of its array
	 * is passed on. For example, {"devicename":[{"key":"123","value":"Car"}]} reaches
	 * parseDeviceNameMessage with that inner object. For unreadcount the first element must be a
	 * string.
	 */
	final void parseMessage(String message) throws JSONException {

		Log.i(TAG, message);

		JSONObject jsonObject = new JSONObject(message);
		if (jsonObject.has("lastposition")) {
			parseLastPositionMessage((JSONObject) jsonObject.getJSONArray("lastposition").get(0));
		} else if (jsonObject.has("devicename")) {
			parseDeviceNameMessage((JSONObject) jsonObject.getJSONArray("devicename").get(0));
		} else if (jsonObject.has("protectionmode")) {
			parseProtectionModeMessage((JSONObject) jsonObject.getJSONArray("protectionmode").get(0));
		} else if (jsonObject.has("lastevent")) {
			parseLastEventMessage((JSONObject) jsonObject.getJSONArray("lastevent").get(0));
		} else if (jsonObject.has("unreadcount")) {
			parseUnreadCountMessage((String) jsonObject.getJSONArray("unreadcount").get(0));
		} else if (jsonObject.has("lastmessage")) {
			parseLastMessage((JSONObject) jsonObject.getJSONArray("lastmessage").get(0));
		} else if (jsonObject.has("devicemaster")) {
			parseDeviceMasterMessage((JSONObject) jsonObject.getJSONArray("devicemaster").get(0));
		} else if (jsonObject.has("removedeviceuser")) {
			parseRemoveDeviceUserMessage((JSONObject) jsonObject.getJSONArray("removedeviceuser").get(0));
		} else if (jsonObject.has("userstatus")) {
			parseUserStatusMessage((JSONObject) jsonObject.getJSONArray("userstatus").get(0));
		}
	}

	/**
	 * Boolean.parseBoolean is true only for "true" in any letter case; any other value, such as
	 * "1", turns protection mode off.
	 */
	private void parseProtectionModeMessage(JSONObject jsonObject) throws JSONException {

		String key = jsonObject.getString("key");
		String valueString = jsonObject.getString("value");
		boolean value = Boolean.parseBoolean(valueString);
		Device device;
		if (key.equals(Cache.getDefaultImei())) {
			device = Cache.defaultDevice;
		} else {
			List<Device> devices = SugarRecord.find(Device.class, "imei = ?", key);
			device = devices.get(0);
		}
		device.setProtectionModeWithWebSocket(value);
		device.save();
	}

	/**
	 * Deletes the device row. If it was the default device, it also signs out: a toast, closing
	 * the socket, Cache.exit, removing the Firebase instance id, clearing the stored credentials
	 * and default imei, rebuilding Cache.api and showing PhoneVerifyFragment.
	 */
	private void parseRemoveDeviceUserMessage(JSONObject jsonObject) throws JSONException {
		String key = jsonObject.getString("key");
		String value = jsonObject.getString("value");
		Device device;
		if (key.equals(Cache.getDefaultImei())) {
			device = Cache.defaultDevice;
		} else {
			List<Device> devices = SugarRecord.find(Device.class, "imei = ?", key);
			device = devices.get(0);
		}
		device.delete();
		if (Cache.getDefaultImei().equals(key)) {
			MyToast.makeText(context, Utility.getTrans(R.string.delete_user), Toast.LENGTH_LONG).show();
			// This blocks until the socket is closed. The reconnect that onClose schedules ten
			// seconds later finds no user_id or api_key, because they are removed below, and
			// returns without connecting.
			SocketController.getInstance().closeSocket();
			Cache.exit = true;
			// deleteInstanceId does blocking network I/O, so it runs on its own thread; a failure
			// is only printed.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						FirebaseInstanceId.getInstance().deleteInstanceId();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			thread.start();
			SharedPreferenceHelper.remove("api_key");
			SharedPreferenceHelper.remove("user_id");
			SharedPreferenceHelper.remove("fcmToken");
			SharedPreferenceHelper.remove("default_device_imei");
			Cache.api = ServiceGenerator.getInstance().createService(API.class, context);
			FragmentHelper.getInstance(context).add(new PhoneVerifyFragment());
		}
	}

	/**
	 * Once Cache.unreadAlert is set, later counts show nothing. A count of "0" shows nothing
	 * either, and a non-numeric count makes parseInt throw.
	 */
	private void parseUnreadCountMessage(String count) throws JSONException {
		if (!Cache.unreadAlert && Integer.parseInt(count) > 0) {
			MyToast.makeText(context, "شما " + count + " پیام جدید دارید!", Toast.LENGTH_LONG).show();
			Cache.unreadAlert = true;
		}
	}

	/**
	 * An empty key leaves device null and the method returns. "master" and "user" set the role.
	 * "denied" deletes the device and, for the default device, signs out the same way as
	 * parseRemoveDeviceUserMessage. Any other status is ignored.
	 */
	private void parseUserStatusMessage(JSONObject jsonObject) throws JSONException {
		String key = jsonObject.getString("key");
		String status = jsonObject.getString("value");
		Device device = null;
		if (!key.isEmpty()) {
			if (key.equals(Cache.getDefaultImei())) {
				device = Cache.defaultDevice;
			} else {
				List<Device> devices = SugarRecord.find(Device.class, "imei = ?", key);
				device = devices.get(0);
			}
		}
		// An empty key names no device, so the message has nothing to update.
		if (device == null)
			return;
		switch (status) {
			case "master":
			case "user":
				// String.valueOf writes "true" or "false", the same form this comparison and
				// parseDeviceMasterMessage use. The toast and dashboard push happen only when the
				// default device's role actually changed.
				boolean wasMasterBefore = device.getIsmaster().equals("true");
				boolean isMasterNow = status.equals("master");
				device.setIsmaster(String.valueOf(isMasterNow));
				device.save();
				if (Cache.getDefaultImei().equals(key)) {
					if (wasMasterBefore != isMasterNow) {
						if (isMasterNow) {
							MyToast.makeText(context, Utility.getTrans(R.string.become_newmaster), Toast.LENGTH_LONG).show();
						} else {
							MyToast.makeText(context, Utility.getTrans(R.string.become_oldmaster), Toast.LENGTH_LONG).show();
						}
						FragmentHelper.getInstance(context).addToStack(Cache.getDashboardFragment());
					}
				}
				break;
			case "denied":
				device.delete();
				if (Cache.getDefaultImei().equals(key)) {
					MyToast.makeText(context, Utility.getTrans(R.string.delete_user), Toast.LENGTH_LONG).show();
					SocketController.getInstance().closeSocket();
					Cache.exit = true;
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								FirebaseInstanceId.getInstance().deleteInstanceId();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					});
					thread.start();
					SharedPreferenceHelper.remove("api_key");
					SharedPreferenceHelper.remove("user_id");
					SharedPreferenceHelper.remove("fcmToken");
					SharedPreferenceHelper.remove("default_device_imei");
					Cache.api = ServiceGenerator.getInstance().createService(API.class, context);
					FragmentHelper.getInstance(context).add(new PhoneVerifyFragment());
				}
				break;
		}
	}

	/**
	 * Recursively turns arrays and objects into Lists and Maps; all other values, including
	 * JSONObject.NULL, are kept as they are.
	 */
	private List<Object> toList(JSONArray array) throws JSONException {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < array.length(); i++) {
			Object value = array.get(i);
			if (value instanceof JSONArray) {
				value = toList((JSONArray) value);
			} else if (value instanceof JSONObject) {
				value = toMap((JSONObject) value);
			}
			list.add(value);
		}
		return list;
	}

	/**
	 * Same recursion for objects. HashMap does not keep the JSON key order.
	 */
	private Map<String, Object> toMap(JSONObject object) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();

		Iterator<String> keysItr = object.keys();
		while (keysItr.hasNext()) {
			String key = keysItr.next();
			Object value = object.get(key);

			if (value instanceof JSONArray) {
				value = toList((JSONArray) value);
			} else if (value instanceof JSONObject) {
				value = toMap((JSONObject) value);
			}
			map.put(key, value);
		}
		return map;
	}

	public void closeSocket() {
		forceClose();
	}

	/**
	 * synchronized so that two callers cannot both see a null client and each build one. It
	 * returns without connecting when user_id or api_key is not stored. Spaces in the user id
	 * become "$", because a raw space would make new URI throw.
	 */
	public synchronized void connectWebSocket(Context context) {
		try {
			if (webSocketClient != null) {
				Log.e(TAG, "RECREATE");
				return;
			}

			final Context finalContext = context;
			this.context = finalContext;
			String nameUser = SharedPreferenceHelper.getSharedPreferenceString("user_id", null);
			String apiKey = SharedPreferenceHelper.getSharedPreferenceString("api_key", null);
			if (nameUser == null || apiKey == null) {
				return;
			}
			nameUser = nameUser.replace(" ", "$");

			URI uri = new URI(Cache.SOCKET_ADDRESS + String.format("?userid=%s&password=%s", nameUser, apiKey));

			// the api key is left out of the log
			Log.e(TAG, Cache.SOCKET_ADDRESS + String.format("?userid=%s", nameUser));

			// Draft_6455 selects the RFC 6455 protocol, null sends no extra headers, and 5000 is
			// the connect timeout in milliseconds.
			webSocketClient = new WebSocketClient(uri, new Draft_6455(), null, 5000) {
				@Override
				public void onClose(int code, final String reason, boolean remote) {
					// Clears the ping state and timer and nulls the client so that
					// connectWebSocket can build a new one. On the UI thread it shows offline and
					// tries again after 10,000 ms, but only if Cache.isInternetAccess is set.
					pingState = false;
					if (timer != null) {
						timer.cancel();
						timer = null;
					}
					webSocketClient = null;
					((LaunchActivity) finalContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((LaunchActivity) finalContext).goOffline();
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									if (Cache.isInternetAccess) {
										connectWebSocket(finalContext);
									}
								}
							}, 1000 * 10);
						}
					});
					Log.e(TAG, "Websocket closed " + reason);
				}

				@Override
				public void onError(Exception ex) {
					Log.e(TAG, "Websocket error " + ex.getMessage());
				}

				@Override
				public void onMessage(final String message) {
					// A "pong" is handled on the socket thread. Other text is parsed on the UI
					// thread because the handlers touch views; parse errors are printed and the
					// message is dropped.
					if (message.equals("pong")) {
						Log.e(TAG, "pong");
						pingState = false;
					} else {
						((Activity) finalContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									parseMessage(message);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
				}

				@Override
				public void onOpen(ServerHandshake handshakedata) {
					Log.e(TAG, "webSocket" + " onOpen: " + Cache.SOCKET_ADDRESS);

					// A new timer on each open. For example, if the socket opens at 0 s, a ping
					// goes at 60 s; with no pong by 120 s the socket is closed, and onClose
					// reconnects at about 130 s.
					timer = new Timer();

					// ping on every interval; close the socket if the previous ping got no pong
					timer.scheduleAtFixedRate(new TimerTask() {
						@Override
						public void run() {
							try {
								if (!pingState) {
									webSocketClient.send("ping");
									pingState = true;
									Log.e(TAG, "ping");
								} else {
									timer.cancel();
									webSocketClient.close();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, interval, interval);

					((LaunchActivity) finalContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((LaunchActivity) finalContext).goOnline();
						}
					});

					// Without a default imei, no track or userstatus request is sent.
					if (Cache.getDefaultImei() == null) {
						return;
					}

					try {
						webSocketClient.send("track:" + Cache.getDefaultImei());
						webSocketClient.send("userstatus");
						Log.e(TAG, "track:" + Cache.getDefaultImei());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			webSocketClient.connect();
			// drop the connection if it has not opened within 20 seconds
			((LaunchActivity) finalContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A 20-second watchdog that force-closes a client that still has not opened,
					// through forceClose.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (webSocketClient != null && !webSocketClient.isOpen())
								forceClose();
						}
					}, 20000);
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
