/*
 * Posts a JSON string to a REST service over HTTP and keeps the reply both as raw text and as a
 * parsed map. query builds a fresh client for each call, reads the whole body and parses it. get
 * then reads single fields from the map left by the last successful query.
 */
package com.lorriren.dosis.pmisinterface.data;

import com.lorriren.dosis.pmisinterface.exception.ParsingException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class RestRequest {

    private final static Logger log = Logger.getLogger(RestRequest.class.getName());

    private String address;
    private String port;
    private String service;
    private String rest_url;
    private String rest_response;
    private Map fields_json = null;
    private JSONParser json_parser;
    
    public RestRequest(String address, String port, String service) {
        this.service = service;
        this.address = address;
        this.port = port;
        this.rest_url = String.format("http://%s:%s/%s", address, port, service);
        json_parser = new JSONParser();
    }

    public void query(String jsonString) throws UnsupportedEncodingException, IOException, ParsingException {
        // Cleared first, so a query that throws leaves no fields behind from the previous call.
        this.rest_response = "";
        this.fields_json = null;
        log.debug(String.format("Calling REST service:'%s%s", rest_url,jsonString ));

        // call the REST service
        CloseableHttpClient httpclient = HttpClients.createDefault();
        HttpPost post = new HttpPost(rest_url);
        
        // StringEntity(String) applies the library's default content type and charset.
        StringEntity se = new StringEntity(jsonString);

        //Add json string to post entity
        post.setEntity(se);
        CloseableHttpResponse response = httpclient.execute(post);
        // Store json string from response
        BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
        String line = "";
        while ((line = rd.readLine()) != null) {
            rest_response += line +"\n";
        }
        log.debug("Response from Rest call: " +  rest_response);
        response.close();
        httpclient.close();
        // convert response to Map
        this.fields_json = jsonToMap(rest_response);
    }

    private Map jsonToMap(String json) throws ParsingException 
    {
        Map map = null;
        try{
            // The cast expects the top-level JSON value to be an object.
            map = (Map) json_parser.parse(json);
        }catch(ParseException ex){
            throw new ParsingException("ParseException during json parsing of REST response",ex);
        }
        return map; 
    }

    /**
     * Needs a prior successful query, because fields_json is null until then. A nested object
     * comes back as JSON text, and an array gives only its first element as text, so an empty
     * array throws. Plain values and missing fields give null; for example, {"a":[{"x":1},2]}
     * yields {"x":1} for "a".
     */
    public String get(String field){
                Object obj = fields_json.get(field);
                if(obj instanceof JSONObject)
                    return ((JSONObject)obj).toString();
                else if(obj instanceof JSONArray)
                    return ((JSONArray)obj).get(0).toString();
                else return null;
    }
        
}
