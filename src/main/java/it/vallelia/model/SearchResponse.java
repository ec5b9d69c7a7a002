/*
 * Jackson model for search results: POI and news lists plus their "_down" variants. doSearch
 * builds the URL from RuntimeData's "search_url" entry, passing the keyword as "query", then
 * downloads and parses the body.
 */
package it.vallelia.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import it.vallelia.util.RuntimeData;
import it.vallelia.util.Utils;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchResponse {
	


	
	public ArrayList<Poi> pois;
	public ArrayList<News> news;
	public ArrayList<Poi> pois_down;
	public ArrayList<News> news_down;
	
	/**
	 * Any exception, whether from the URL, the connection or the parse, is printed and yields
	 * null. A null keyword is sent as the text "null".
	 */
	public static SearchResponse doSearch(String keyword) {
		SearchResponse response = null;
		HashMap<String, String> parameters = new HashMap<String,String>();
		parameters.put("query", ""+keyword);
		String poiurl = RuntimeData.getUrl("search_url", parameters);

		try {

			URL getpois = new URL(poiurl);
			URLConnection connection = getpois.openConnection();
			String data;
			BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
			try {
				data = IOUtils.toString(in);
			} finally {
				in.close();
			}
			response = Utils.gMapper.readValue(data, SearchResponse.class);


		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}

}
