/*
 * Process-wide mutable settings; DBHelper copies the secret, device id and base URL into each
 * queued offline row.
 */
package com.zalnonor.constantclass;

public class ConstantCodes
{

	public static String DB_PATH;

	public static String APPLICATION_TOKEN_SECRET = "";
	public static String BASE_URL = "https://planner-demo.example/";
	public static String DEVICE_ID = "";

	public static String PUSH_REGISTRATION_ID = "";

	public static String BASE_DASHBOARD_URL = "";

}
