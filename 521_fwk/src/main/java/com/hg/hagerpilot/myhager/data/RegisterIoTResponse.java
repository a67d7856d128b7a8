package com.hg.hagerpilot.myhager.data;

/**
 * Answer of the account service to a register request; the callers use no part of its content.
 */
public class RegisterIoTResponse {
}
