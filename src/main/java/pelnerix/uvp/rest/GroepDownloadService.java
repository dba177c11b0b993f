/*
 * Downloads the groups from the REST endpoint for the key groep and returns them as TGroep objects
 * in array order. getGroepen posts the stored credentials with an X-API-KEY header. A connection
 * failure becomes error code 300, and a non-200 status becomes code 200 carrying the server's
 * error text. Otherwise each record's run id, group id, category id, category code and team name
 * are copied through getNullableString.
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
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.exceptions.UvpSysteemException;
import pelnerix.uvp.service.InstellingService;

public class GroepDownloadService {
    private static final Logger LOG = Logger.getLogger(GroepDownloadService.class);
    /**
     * Shared instance, created on the first getinstance call and reused afterwards.
     */
    private static GroepDownloadService instance;
    public static GroepDownloadService getinstance()
    {
        if (instance!=null) return instance;        
        instance = new GroepDownloadService();
        return instance;
    }
    
    
    private GroepDownloadService(){};
    
    public List<TGroep> getGroepen() throws UvpSysteemException
    {
        List<TGroep> result = new ArrayList();
        
        // The endpoint URL comes from InstellingService for the key groep.
        String restUrl = InstellingService.getinstance().getRestApiServerUrl("groep");
        
        HttpResponse<JsonNode> response;
        try {
            response = Unirest.post(restUrl)
                    .header("accept", "application/json")
                    .header("X-API-KEY" , "YOUR_UVP_API_KEY")
                    .field("username", InstellingService.getinstance().readUsername()).field("password", InstellingService.getinstance().readPassword())
                    .asJson();
        } catch (UnirestException e) {
           // Only code 300 and a fixed message are passed on; the Unirest cause is not kept.
           throw new UvpSysteemException("300","Kan geen verbinding maken met de uvponlineConnector");
        }
        if (response.getStatus()!= 200)
        {
           JsonNode node = response.getBody();
           // A missing body or missing object yields a null message rather than a
           // NullPointerException.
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
                JSONObject json_rec =(JSONObject)jsonArray.get(k);
                TGroep groep = new TGroep();
                groep.set_run_id(StringFunctions.getNullableString(json_rec.getString("run_id")));
                groep.set_groep_id(StringFunctions.getNullableString(json_rec.getString("groep_id")));
                // Unlike CategorieDownloadService, the category code here is stored as received,
                // without convertCatCode.
                groep.setCatid(StringFunctions.getNullableString(json_rec.getString("catid")));
                groep.set_cat_code(StringFunctions.getNullableString(json_rec.getString("catcode")));
                // The description stored on the group comes from the teamnaam field of the record.
                groep.set_groep_oms(StringFunctions.getNullableString(json_rec.getString("teamnaam")));
                
                result.add(groep);
            }
            
        }
               
                   
                   
        return result;
       
    }
    
}
