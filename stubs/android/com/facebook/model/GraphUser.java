// Stand-in for the Facebook SDK (Facebook can't be reached here): the signed-in user's id, name
// and, when known, e-mail.
package com.facebook.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A class here, while the SDK's GraphUser is an interface.
 */
public class GraphUser {

    private final String id;
    private final String name;
    private final String email;

    public GraphUser(String id, String name, String email) {
        this.id = id;
        this.name = name;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** "id" and "name", plus "email" only when it is known. */
    public Map<String, Object> asMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        map.put("name", name);
        if (email != null) {
            map.put("email", email);
        }
        return Collections.unmodifiableMap(map);
    }
}
