// Robolectric shadow standing in for React Native's Arguments, whose arrays and maps live in its
// native library: it hands out React Native's own Java-only ones.
package com.daltanix.lightyearapp;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {
    @Implementation
    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }

    @Implementation
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
