// Stand-in for the push-token service's result: the token handed to this install.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
