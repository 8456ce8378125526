// Stand-in for the Facebook SDK's LoginBehavior: how a login is shown.
package com.facebook.login;

public enum LoginBehavior {
    NATIVE_WITH_FALLBACK
}
