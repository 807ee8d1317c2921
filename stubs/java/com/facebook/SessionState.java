// Stand-in for the Facebook SDK 3 session state (see Session): sign-in is an outside service and
// is not rebuilt.
package com.facebook;

public enum SessionState {
    OPENED,
    CLOSED_LOGIN_FAILED,
    CLOSED
}
