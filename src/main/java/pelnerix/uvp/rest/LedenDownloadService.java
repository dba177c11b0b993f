/*
 * Downloads the member list from the REST endpoint for the key leden and returns one TLid per JSON
 * record, in array order. getLeden posts the stored credentials and maps a failed connection to
 * code 300. A non-200 status becomes code 200 with the server's error text. For each record it
 * stores the member number and the licence converted by CategorieService.convertCatCode.
 */
package pelnerix.uvp.rest;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import pelnerix.utils.StringFunctions;
import pelnerix.uvp.dto.TLid;
import pelnerix.uvp.exceptions.UvpSysteemException;
import pelnerix.uvp.service.CategorieService;
import pelnerix.uvp.service.InstellingService;

public class LedenDownloadService {
    private static final Logger LOG = Logger.getLogger(LedenDownloadService.class);
    /**
     * Created on the first getinstance call and returned unchanged afterwards.
     */
    private static LedenDownloadService instance;
    public static LedenDownloadService getinstance()
    {
        if (instance!=null) return instance;        
        instance = new LedenDownloadService();
        return instance;
    }
    
    private LedenDownloadService(){};
 
  
    public List<TLid> getLeden() throws UvpSysteemException
    {
        List<TLid> result = new ArrayList();
        
        String restUrl = InstellingService.getinstance().getRestApiServerUrl("leden");
        HttpResponse<JsonNode> response;
        try {
            response = Unirest.post(restUrl)
                    .header("accept", "application/json")
                    .header("X-API-KEY" , "YOUR_UVP_API_KEY")
                    .field("username", InstellingService.getinstance().readUsername()).field("password", InstellingService.getinstance().readPassword())
                    .asJson();
        } catch (UnirestException e) {
           // The UnirestException is not attached; callers get only code 300 and the fixed
           // message.
           throw new UvpSysteemException("300","Kan geen verbinding maken met de uvponlineConnector");
        }
        if (response.getStatus()!= 200)
        {
           JsonNode node = response.getBody();
           // The null checks turn a missing body or missing object into a null message instead of
           // a NullPointerException.
           JSONObject json = node == null ? null : node.getObject();
           String errorMessage = json == null ? null : json.optString("error", null);
           LOG.info(errorMessage);
           throw new UvpSysteemException("200",errorMessage);
                   
        }
        else 
        {
            JsonNode node = response.getBody();
            JSONArray jsonArray = node.getArray();
            LOG.debug(jsonArray.toString()); 
            for (int k =0;k<jsonArray.length();k++)
            {
                JSONObject json_lid =(JSONObject)jsonArray.get(k);
                TLid lid = new TLid();
                // lidnr is written directly to the public TLid field, not through a setter.
                lid.lidnr = StringFunctions.getNullableString(json_lid.getString("lidnr"));
                // getJsonString turns a JSON null licence into Java null before conversion, so
                // convertCatCode can receive null here.
                String licentie = getJsonString(json_lid.get("licentie"));
                lid.licentie = CategorieService.getinstance().convertCatCode(licentie);
                
                
                result.add(lid);
            }
            
        }
               
                   
                   
        return result;
       
    }
    
    
    /**
     * Maps JSON null or a Java null to null and otherwise casts to String, so each licence is
     * expected as a JSON string or null.
     */
    private String getJsonString(Object jsonNode) {
        if (!JSONObject.NULL.equals(jsonNode)) {
            return (String) jsonNode;
        } else {
            return null;
        }
    }
}
