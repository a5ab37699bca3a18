/*
 * Thrown by VkAuthorizer.callApi when no token is set; it carries that authorizer for package
 * code.
 */
package com.bridetro.vkontakte;

public class NotAuthorizedException extends Exception {

    final VkAuthorizer authorizer;

    public NotAuthorizedException(VkAuthorizer authorizer) {
        this.authorizer = authorizer;
    }
}
