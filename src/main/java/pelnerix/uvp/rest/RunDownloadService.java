/*
 * Downloads the runs from the REST endpoint for the key run and maps each JSON record onto a TRun.
 * getRuns posts the stored credentials with an X-API-KEY header. A connection failure becomes
 * error code 300, and a non-200 status becomes code 200 carrying the server's error text.
 * Otherwise the method reads the id, the name and two dates per record, in array order. Each date
 * is converted with StringFunctions.getNullableDate only when present, so a JSON null leaves that
 * setter uncalled.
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
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.exceptions.UvpSysteemException;
import pelnerix.uvp.service.InstellingService;

public class RunDownloadService {
    private static final Logger LOG = Logger.getLogger(RunDownloadService.class);
    /**
     * Created on the first getinstance call and reused afterwards.
     */
    private static RunDownloadService instance;
    public static RunDownloadService getinstance()
    {
        if (instance!=null) return instance;        
        instance = new RunDownloadService();
        return instance;
    }
    
    
    private RunDownloadService(){};
    
    public List<TRun> getRuns() throws UvpSysteemException
    {
        List<TRun> result = new ArrayList();
        
        // The endpoint URL comes from InstellingService for the key run.
        String restUrl = InstellingService.getinstance().getRestApiServerUrl("run");
        
        HttpResponse<JsonNode> response;
        try {
            response = Unirest.post(restUrl)
                    .header("accept", "application/json")
                    .header("X-API-KEY" , "YOUR_UVP_API_KEY")
                    .field("username", InstellingService.getinstance().readUsername()).field("password", InstellingService.getinstance().readPassword())
                    .asJson();
        } catch (UnirestException e) {
           // Only code 300 and a fixed message reach the caller; the Unirest cause is dropped.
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
                TRun run = new TRun();
                run.set_run_id(StringFunctions.getNullableString(json_rec.getString("run_id")));
                // The run name is taken from the JSON field naam.
                run.set_run_naam(StringFunctions.getNullableString(json_rec.getString("naam")));
                // rundatum is cast to String before conversion, so the server is expected to send
                // it as text or null.
                Object rundatum = json_rec.get("rundatum");
                if (!JSONObject.NULL.equals(rundatum)) {

                    run.set_run_datum(StringFunctions.getNullableDate((String) rundatum));
                }
                
                // rundatumlaat is handled independently, so either date can be absent without
                // affecting the other.
                Object rundatumlaat = json_rec.get("rundatumlaat");
                if (!JSONObject.NULL.equals(rundatumlaat)) {

                    run.set_run_datumlaat(StringFunctions.getNullableDate((String) rundatumlaat));
                }
                result.add(run);
            }
            
        }
               
                   
                   
        return result;
       
    }
    
}
