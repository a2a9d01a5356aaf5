/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package com.torrora.android.apps.fb.btp.notifications;

public class NotifyContainer {

}
