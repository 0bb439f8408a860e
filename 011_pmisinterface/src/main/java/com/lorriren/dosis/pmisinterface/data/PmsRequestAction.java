/*
 * Enumerates the states a request can report, from receipt through parsing, posting and release,
 * along with a failure state for each step.
 */
package com.lorriren.dosis.pmisinterface.data;

public enum PmsRequestAction {

    UNKNOWN,
    REQUEST_SUCCESS_RECEIVED,
    REQUEST_SUCCESS_PARSED,
    REQUEST_SUCCESS_POST_REQUEST,
    REQUEST_SUCCESS_POSTED,
    REQUEST_SUCCESS_WAITING_FOR_RELEASE,
    REQUEST_SUCCESS_RELEASED,
    REQUEST_FAIL_MESSAGE_TRUNCATED,
    REQUEST_FAIL_PARSE_BAD,
    REQUEST_FAIL_RETRIEVE_DATA,
    REQUEST_FAIL_POSTING_TO_ORDERS,
    REQUEST_FAIL_RELEASE_FAILED,
    PREPROCESS_RAW_CHANGED_DATA,
    REQUEST_FAIL_

};
