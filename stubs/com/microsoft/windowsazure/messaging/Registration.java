/*
 * Stand-in (stubs/) for the notification hub client's Registration, which no registry here serves:
 * the registration that the hub answered, with the one member the app calls.
 */
package com.microsoft.windowsazure.messaging;

public class Registration {
  private final String registrationId;

  Registration(String registrationId) {
    this.registrationId = registrationId;
  }

  public String getRegistrationId() {
    return registrationId;
  }
}
