package com.ixratec.client.api;

import com.ixratec.client.rest.Method;

/**
 * Inherits the data of SignupUserRequest; only getMethod is overridden, and it returns
 * UPDATE_USER.
 */
public class UpdateUserRequest extends SignupUserRequest {
    @Override
    public Method getMethod() {
        return Method.UPDATE_USER;
    }
}
