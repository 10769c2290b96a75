// Stand-in for the Facebook Android SDK 3 GraphUser: a signed-in person's profile, as the
// graph's "me" answers it. Tests build one and hand it to Session.setTestProfile.
package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

public class GraphUser {

    private final Map<String, Object> properties = new HashMap<String, Object>();

    /** birthday is MM/dd/yyyy or null; gender is "male" or "female". */
    public GraphUser(String id, String firstName, String lastName, String birthday, String email,
            String gender) {
        properties.put("id", id);
        properties.put("first_name", firstName);
        properties.put("last_name", lastName);
        properties.put("birthday", birthday);
        properties.put("email", email);
        properties.put("gender", gender);
    }

    public String getId() {
        return (String) properties.get("id");
    }

    public String getFirstName() {
        return (String) properties.get("first_name");
    }

    public String getLastName() {
        return (String) properties.get("last_name");
    }

    public String getBirthday() {
        return (String) properties.get("birthday");
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }
}
