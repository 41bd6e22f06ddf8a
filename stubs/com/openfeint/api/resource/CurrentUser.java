// Stand-in for the OpenFeint SDK's logged-in user (see com/openfeint/api/OpenFeint.java).
package com.openfeint.api.resource;

public class CurrentUser extends User {
}
