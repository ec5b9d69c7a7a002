/*
 * Holds one advertisement description read from JSON as strings, ignoring unknown keys.
 */
package it.vallelia.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Adv {

	public String ad_key;
	public String ad_format;
	public String ad_url;
	public String ad_type;
	public String ad_server;
	public String ad_wait_sec;
}
