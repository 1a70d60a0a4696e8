// Stand-in for a Firebase sign-in result.
package com.google.firebase.auth;

public class AuthResult {
}
