// Stand-in for the OpenFeint SDK's user (see com/openfeint/api/OpenFeint.java).
package com.openfeint.api.resource;

public class User {
}
