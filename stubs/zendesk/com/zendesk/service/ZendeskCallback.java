/*
 * Stand-in for the Zendesk SDK's callback type (com.zendesk.service.ZendeskCallback); see stubs/zendesk.
 */
package com.zendesk.service;

public abstract class ZendeskCallback<T> {
    public abstract void onSuccess(T result);

    public abstract void onError(ErrorResponse error);
}
