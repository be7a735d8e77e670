/*
 * Stand-in for the Zendesk SDK's error type (com.zendesk.service.ErrorResponse); see stubs/zendesk.
 */
package com.zendesk.service;

public interface ErrorResponse {
    String getReason();
}
