// Stand-in for the Facebook SDK 3 Graph user: the fields the app reads.
package com.facebook.model;

/**
 * The SDK's GraphUser also has setters and more getters.
 */
public interface GraphUser {
    Object getProperty(String name);

    String getName();

    String getFirstName();

    String getLastName();

    String getId();
}
