/* Stand-in for the Facebook SDK 3 user profile that the me request returns. */
package com.facebook;

public interface GraphUser {
    String getId();
    String getName();
    String getFirstName();
    String getLastName();
    String getLink();
    String getUsername();
}
