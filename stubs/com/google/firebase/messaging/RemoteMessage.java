// Stand-in for Google's Firebase Cloud Messaging message (no push service here): the app reads none of its content.
package com.google.firebase.messaging;

public class RemoteMessage {
}
