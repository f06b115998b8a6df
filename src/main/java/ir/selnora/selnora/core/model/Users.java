/*
 * Wraps the users list; it is null until something fills the field.
 */
package ir.selnora.selnora.core.model;

import java.util.List;

public class Users {
    private List<User> users;

    public List<User> getUsers() {
        return users;
    }
}
