/*
 * Downloads the category list from the REST endpoint that InstellingService gives for the key
 * categorie, and turns each JSON record into a TCategorie. getCategorieen posts the stored
 * username and password along with an X-API-KEY header. A failed connection becomes error code
 * 300, and a non-200 status becomes code 200 carrying the server's error text. Otherwise the
 * method walks the returned array in order. The shared instance holds no per-call data, so every
 * call performs a fresh request.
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
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.exceptions.UvpSysteemException;
import pelnerix.uvp.service.CategorieService;
import pelnerix.uvp.service.InstellingService;

public class CategorieDownloadService {
    private static final Logger LOG = Logger.getLogger(CategorieDownloadService.class);
    /**
     * Created on the first getinstance call and returned unchanged on every later call.
     */
    private static CategorieDownloadService instance;
    public static CategorieDownloadService getinstance()
    {
        if (instance!=null) return instance;        
        instance = new CategorieDownloadService();
        return instance;
    }
    
    /**
     * Private, so instances come only through getinstance.
     */
    private CategorieDownloadService(){};
    
    public List<TCategorie> getCategorieen() throws UvpSysteemException
    {
        List<TCategorie> result = new ArrayList();
        
        // The endpoint URL is derived from the key categorie, and the credentials are read again
        // from InstellingService for each request.
        String restUrl = InstellingService.getinstance().getRestApiServerUrl("categorie");
        
        HttpResponse<JsonNode> response;
        try {
            response = Unirest.post(restUrl)
                    .header("accept", "application/json")
                    .header("X-API-KEY" , "YOUR_UVP_API_KEY")
                    .field("username", InstellingService.getinstance().readUsername()).field("password", InstellingService.getinstance().readPassword())
                    .asJson();
        } catch (UnirestException e) {
           // The UnirestException is not attached, so callers see only code 300 and this fixed
           // message.
           throw new UvpSysteemException("300","Kan geen verbinding maken met de uvponlineConnector");
        }
        if (response.getStatus()!= 200)
        {
           JsonNode node = response.getBody();
           // Either null check yields a null message instead of a NullPointerException, so the
           // thrown exception may carry no text.
           JSONObject json = node == null ? null : node.getObject();
           String errorMessage = json == null ? null : json.optString("error", null);
           LOG.info(errorMessage);
           throw new UvpSysteemException("200",errorMessage);
                   
        }
        else 
        {
            JsonNode node = response.getBody();
            // A 200 response is read as a JSON array of category records, and the result list
            // keeps the server's order.
            JSONArray jsonArray = node.getArray();
            LOG.debug(jsonArray.toString()); 
            for (int k =0;k<jsonArray.length();k++)
            {
                JSONObject json_rec =(JSONObject)jsonArray.get(k);
                TCategorie cat = new TCategorie();
                cat.set_run_id(StringFunctions.getNullableString(json_rec.getString("run_id")));
                cat.set_cat_id(StringFunctions.getNullableString(json_rec.getString("cat_id")));
                String catcode = StringFunctions.getNullableString(json_rec.getString("cat_code"));
                // Unlike the other text fields, which only go through getNullableString, the raw
                // category code is passed through CategorieService.convertCatCode before it is
                // stored.
                cat.set_cat_code(CategorieService.getinstance().convertCatCode(catcode));
                cat.set_cat_oms(StringFunctions.getNullableString(json_rec.getString("omschrijving")));
                cat.set_startvan(StringFunctions.getNullableString(json_rec.getString("startvan")));
                cat.set_starttm(StringFunctions.getNullableString(json_rec.getString("starttm")));
                // Each yes/no flag is true only when the field equals J, so for example damesheren
                // N gives false.
                cat.set_damesheren(StringFunctions.getNullableString(json_rec.getString("damesheren")).equals("J"));
               cat.set_groepsrun(StringFunctions.getNullableString(json_rec.getString("groepsrun")).equals("J"));
                cat.set_variabelegroep(StringFunctions.getNullableString(json_rec.getString("variabelegroep")).equals("J"));
                cat.set_estafettegroep(StringFunctions.getNullableString(json_rec.getString("estafettegroep")).equals("J"));
                cat.set_open_nk(StringFunctions.getNullableString(json_rec.getString("open_nk")).equals("J"));
                cat.set_groepsaantal(StringFunctions.getNullableString(json_rec.getString("groepsaantal")));
                // Costs arrive as text and are parsed to double, so kosten 12.50 becomes 12.5.
                // Text that is not a number throws NumberFormatException and aborts the whole
                // download.
                cat.set_kosten(Double.parseDouble(StringFunctions.getNullableString(json_rec.getString("kosten"))));
                cat.set_extrakosten(Double.parseDouble(StringFunctions.getNullableString(json_rec.getString("extrakosten"))));
                cat.set_shirt_kleur(StringFunctions.getNullableString(json_rec.getString("shirtkleur")));
                cat.set_kwalpunten(StringFunctions.getNullableString(json_rec.getString("kwalpunten")));
                
                
                result.add(cat);
            }
            
        }
               
                   
                   
        return result;
       
    }
    
    
    
}
