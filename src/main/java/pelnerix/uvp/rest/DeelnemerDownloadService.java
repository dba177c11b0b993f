/*
 * Downloads the participants per race from the REST endpoint for the key deelnemers_per_wedstrijd
 * and maps each JSON record onto a TDeelnemer. getDeelnemers sends the stored credentials and
 * turns a failed connection into error code 300. A non-200 status becomes code 200 with the
 * server's error text. Otherwise it builds the list in array order. Most text fields pass through
 * the private getJsonString, which maps JSON null to Java null, while numeric and date fields get
 * their own null handling with a default of 0 or no setter call.
 */
package pelnerix.uvp.rest;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import pelnerix.utils.DateFunctions;
import pelnerix.utils.StringFunctions;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.exceptions.UvpSysteemException;
import pelnerix.uvp.service.InstellingService;

public class DeelnemerDownloadService {

    private static final Logger LOG = Logger.getLogger(DeelnemerDownloadService.class);

    /**
     * Created on the first getinstance call and reused afterwards.
     */
    private static DeelnemerDownloadService instance;

    public static DeelnemerDownloadService getinstance() {
        if (instance != null) {
            return instance;
        }
        instance = new DeelnemerDownloadService();
        return instance;
    }

    private DeelnemerDownloadService() {
    }

    ;
    
    public List<TDeelnemer> getDeelnemers() throws UvpSysteemException {
        List<TDeelnemer> result = new ArrayList<>();

        // InstellingService resolves the URL for the key deelnemers_per_wedstrijd, and username
        // and password are read from it per request.
        String restUrl = InstellingService.getinstance().getRestApiServerUrl("deelnemers_per_wedstrijd");

        HttpResponse<JsonNode> response;
        try {
            response = Unirest.post(restUrl)
                    .header("accept", "application/json")
                    .header("X-API-KEY", "YOUR_UVP_API_KEY")
                    .field("username", InstellingService.getinstance().readUsername()).field("password", InstellingService.getinstance().readPassword())
                    .asJson();
        } catch (UnirestException e) {
            // The cause is dropped, so only code 300 and the fixed message reach the caller.
            throw new UvpSysteemException("300", "Kan geen verbinding maken met de uvponlineConnector");
        }
        if (response.getStatus() != 200) {
            JsonNode node = response.getBody();
            // The null checks let a missing body or missing object produce a null error message
            // rather than a NullPointerException.
            JSONObject json = node == null ? null : node.getObject();
            String errorMessage = json == null ? null : json.optString("error", null);
            LOG.info(errorMessage);
            throw new UvpSysteemException("200", errorMessage);

        } else {
            JsonNode node = response.getBody();
            JSONArray jsonArray = node.getArray();
            LOG.debug(jsonArray.toString());
            for (int k = 0; k < jsonArray.length(); k++) {

                JSONObject json_rec = (JSONObject) jsonArray.get(k);

                TDeelnemer deelnemer = new TDeelnemer();

                // The first four identifiers use getString plus getNullableString. The fields from
                // catcode on use getJsonString, so a JSON null there becomes a Java null.
                deelnemer.set_lid_sbnnr(StringFunctions.getNullableString(json_rec.getString("lidnr")));
                deelnemer.set_deelnemer_id(StringFunctions.getNullableString(json_rec.getString("deelnemerid")));
                deelnemer.set_run_id(StringFunctions.getNullableString(json_rec.getString("runid")));
                deelnemer.setCatid(StringFunctions.getNullableString(json_rec.getString("catid")));
                deelnemer.set_cat_code(getJsonString(json_rec.get("catcode")));
                deelnemer.set_voornaam(getJsonString(json_rec.get("voornaam")));
                deelnemer.set_achternaam(getJsonString(json_rec.get("achternaam")));
                deelnemer.set_tussenvoegsel(getJsonString(json_rec.get("tussenvoegsel")));
                deelnemer.set_postcode(getJsonString(json_rec.get("postcode")));
                deelnemer.set_woonplaats(getJsonString(json_rec.get("woonplaats")));
                deelnemer.set_land(getJsonString(json_rec.get("land")));
                deelnemer.set_straatnaam(getJsonString(json_rec.get("straatnaam")));
                deelnemer.set_huisnr(getJsonString(json_rec.get("huisnummer")));
                deelnemer.set_huistoev(getJsonString(json_rec.get("huistoevoeging")));
                deelnemer.setGeslacht(getJsonString(json_rec.get("geslacht")));
                deelnemer.set_samenloopnummer(getJsonString(json_rec.get("samenloopnummer")));
                deelnemer.set_email(getJsonString(json_rec.get("email")));
                deelnemer.set_telefoonnummer(getJsonString(json_rec.get("telefoonnummer")));
                deelnemer.set_ice(getJsonString(json_rec.get("ice")));
                deelnemer.set_rekeninghouder(getJsonString(json_rec.get("rekeninghouder")));
                deelnemer.set_iban(getJsonString(json_rec.get("iban")));
                deelnemer.set_bic(getJsonString(json_rec.get("bic")));
                deelnemer.set_machtigingskenmerk(getJsonString(json_rec.get("machtigingskenmerk")));
                deelnemer.set_groep_id(getJsonString(json_rec.get("groepid")));
                deelnemer.set_estafettenummer(getJsonString(json_rec.get("estafettenummer")));

                deelnemer.set_notitie(getJsonString(json_rec.get("notitie")));
                deelnemer.setStartnummer(getJsonString(json_rec.get("startnummer")));

                Object teamcaptain = json_rec.get("teamcaptain");
                // A null or empty teamcaptain counts as 0; otherwise the text is parsed, so 1
                // gives 1 and non-numeric text throws NumberFormatException. The NULL check comes
                // first so that getJsonString is never asked for equals on a null result.
                if (JSONObject.NULL.equals(teamcaptain) || getJsonString(teamcaptain).equals("")) {
                    
                    deelnemer.set_teamcaptain(0);
                } else {
                    deelnemer.set_teamcaptain(Integer.parseInt(this.getJsonString(teamcaptain)));
                }
                Object censureer = json_rec.get("censureer");
                // Same rule as teamcaptain: null or empty gives 0, otherwise the text is parsed as
                // an integer.
                if (JSONObject.NULL.equals(censureer) || getJsonString(censureer).equals("")) {
                    deelnemer.set_censureer(0);
                } else {
                    deelnemer.set_censureer(Integer.parseInt(this.getJsonString(censureer)));
                }
                Object geboortedatum = json_rec.get("geboortedatum");
                // Dates are converted with getNullableDate only when present; a JSON null leaves
                // the setter uncalled.
                if (!JSONObject.NULL.equals(geboortedatum)) {

                    deelnemer.set_geboortedatum(StringFunctions.getNullableDate((String) geboortedatum));
                }

                Object inschrijfdatum = json_rec.get("inschrijfdatum");
                if (!JSONObject.NULL.equals(inschrijfdatum)) {
                    deelnemer.set_inschrijfdatum(StringFunctions.getNullableDate((String) inschrijfdatum));
                }
                // The start time text goes through getNullableString and then
                // DateFunctions.stringToTimeNL, whose Date result is stored as starttijd.
                String starttijd=getJsonString(json_rec.get("starttijd"));
                String s=StringFunctions.getNullableString(starttijd);
                Date d2=DateFunctions.stringToTimeNL(s);
                deelnemer.set_starttijd(d2);
                
                deelnemer.set_sbnlicentie(getJsonString(json_rec.get("licentie")));
                deelnemer.set_shirtmaat(getJsonString(json_rec.get("shirtmaat")));
                // The shirt size is reset to an empty string and replaced only when the field is
                // not JSON null, so a missing size ends up as an empty string rather than null.
                deelnemer.set_shirtmaat("");
                Object shirtmaat = json_rec.get("shirtmaat");
                if (!JSONObject.NULL.equals(shirtmaat)) {
                    deelnemer.set_shirtmaat(getJsonString(json_rec.get("shirtmaat")));
                }
                // startranking defaults to 0 and is replaced only when the field is not JSON null.
                // The value is cast to String and parsed, so 3 gives 3.
                deelnemer.set_startranking(0);
                Object startranking = json_rec.get("startranking");
                if (!JSONObject.NULL.equals(startranking)) {
                    String sRanking = (String) startranking;
                    deelnemer.set_startranking(Integer.parseInt(sRanking));
                }
                // rang follows the same default-0-then-parse rule as startranking.
                deelnemer.set_rang(0);
                Object rang = json_rec.get("rang");
                if (!JSONObject.NULL.equals(rang)) {
                    String sRang = (String) rang;
                    deelnemer.set_rang(Integer.parseInt(sRang));
                }
                result.add(deelnemer);

            }

            return result;
        }

    }

    /**
     * Returns the value cast to String, or null for JSON null or a Java null, so callers rely on
     * each field being a JSON string or null.
     */
    private String getJsonString(Object jsonNode) {
        if (!JSONObject.NULL.equals(jsonNode)) {
            return (String) jsonNode;
        } else {
            return null;
        }
    }
}
