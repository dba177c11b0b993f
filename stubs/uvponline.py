#!/usr/bin/env python3
"""Stand-in for the online registration service "uvponline", used for development and tests.

It is not the real service: it answers what UVP4j calls (reference/HOSTS.md, section 1), from a data file.
  python3 stubs/uvponline.py PORT [DATAFILE]      (default DATAFILE: stubs/uvponline.json)
Point the program at it with Instellingen > Remote server uvponline = http://127.0.0.1:PORT.
  REST      POST .../api/<name>  (form fields username, password; routed on the last path segment)
  XML-RPC   POST /uvponlineConnector/index.php/xmlrpc_server
  pages     GET  /uvponlineU/index.php/startlijst/toon_startlijst/<runid>, .../uitslag_rt/toonuitslag/<runid>
Uploaded XML is kept in memory and in uploads/ beside the data file (read back at start).
Python 3 standard library only.
"""
import html, json, os, sys, threading, xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse
from xmlrpc.client import Fault
from xmlrpc.server import SimpleXMLRPCDispatcher

RPC_PATH = "/uvponlineConnector/index.php/xmlrpc_server"
UNKNOWN_METHOD = "This is not a known method for this XML-RPC Server"
# keys of deelnemers_per_wedstrijd read with getString (never null); text keys read with get, sent as ""
# when empty (the program joins names without a null check); keys that may be null
DLN_STRICT = ("lidnr", "deelnemerid", "runid", "catid")
DLN_TEXT = ("catcode voornaam achternaam tussenvoegsel postcode woonplaats land straatnaam huisnummer "
            "huistoevoeging geslacht samenloopnummer email telefoonnummer ice rekeninghouder iban bic "
            "machtigingskenmerk groepid estafettenummer notitie startnummer starttijd licentie shirtmaat").split()
DLN_NULLABLE = "teamcaptain censureer geboortedatum inschrijfdatum startranking rang".split()
CAT_FLAGS = ("damesheren", "groepsrun", "variabelegroep", "estafettegroep", "open_nk")

DATA = {}
UPLOAD_DIR = ""
UPLOADS = {}            # (kind, run_id) -> xml text; kind is "startlijst" or "uitslagen"
LOCK = threading.Lock()


class AuthError(Exception):
    pass


def s(v, default=None):
    """Every value on the wire is a JSON string (or null where the contract allows it)."""
    return default if v is None else str(v)


def season(datum):
    """RunService.getSeason(): the year of the run date, minus 1 for January to July."""
    y, m = int(datum[:4]), int(datum[5:7])
    return str(y - 1 if m < 8 else y)


def authenticate(username, password):
    """Returns (user, run); raises AuthError with the service's texts."""
    user = next((u for u in DATA["users"] if u["username"] == username), None)
    if user is None:
        raise AuthError("Username is onbekend")
    if user["password"] != password:
        raise AuthError("Password is onjuist")
    run = next((r for r in DATA["runs"] if str(r["run_id"]) == str(user.get("run_id"))), None)
    if run is None:
        raise AuthError("Gegevens inschrijving onbekend")
    return user, run


def cat_by_id(run, cat_id):
    return next((c for c in run["categorieen"] if str(c["cat_id"]) == str(cat_id)), {})


# ---------------------------------------------------------------- REST
def api_run(run):
    return [{"run_id": s(run["run_id"]), "naam": s(run["naam"], ""),
             "rundatum": s(run.get("rundatum")), "rundatumlaat": s(run.get("rundatumlaat"))}]


def api_categorie(run):
    out = []
    for c in run["categorieen"]:
        nrs = [int(d["startnummer"]) for d in run["deelnemers"]
               if str(d["catid"]) == str(c["cat_id"]) and str(d.get("startnummer") or "").isdigit()]
        rec = {"run_id": s(run["run_id"]), "cat_id": s(c["cat_id"]), "cat_code": s(c["cat_code"]),
               "omschrijving": s(c.get("omschrijving"), ""),
               "startvan": s(c.get("startvan"), str(min(nrs)) if nrs else ""),
               "starttm": s(c.get("starttm"), str(max(nrs)) if nrs else ""),
               "groepsaantal": s(c.get("groepsaantal"), "0"), "kwalpunten": s(c.get("kwalpunten"), "0"),
               "kosten": "%.2f" % float(c.get("kosten") or 0), "extrakosten": "%.2f" % float(c.get("extrakosten") or 0),
               "shirtkleur": s(c.get("shirtkleur"), "")}
        rec.update({f: "J" if c.get(f) == "J" else "N" for f in CAT_FLAGS})
        out.append(rec)
    return out


def api_groep(run):
    return [{"run_id": s(run["run_id"]), "groep_id": s(g["groep_id"]), "catid": s(g["catid"]),
             "catcode": s(cat_by_id(run, g["catid"]).get("cat_code"), ""), "teamnaam": s(g["teamnaam"])}
            for g in run["groepen"]]


def api_deelnemers_per_wedstrijd(run):
    out = []
    for d in run["deelnemers"]:
        rec = {k: s(d.get(k), "") for k in DLN_TEXT}
        rec.update({k: s(d.get(k)) for k in DLN_NULLABLE})
        rec.update(lidnr=s(d.get("lidnr"), "0"), deelnemerid=s(d["deelnemerid"]), runid=s(run["run_id"]),
                   catid=s(d["catid"]), groepid=s(d.get("groepid"), "0"),
                   catcode=s(d.get("catcode"), cat_by_id(run, d["catid"]).get("cat_code")))
        out.append(rec)
    return out


def api_leden(run):
    return [{"lidnr": s(l["lidnr"]), "licentie": s(l.get("licentie"))} for l in DATA["leden"]]


def api_tussenstandcategorieen(run):
    keys = ("CATEGORIE", "AANTAL_MEETELLEND", "MIN_AANTAL", "MAX_AANTAL")
    return [{k: s(c[k]) for k in keys} for c in DATA["tussenstand"]["categorieen"]]


def api_uitslagen(run):
    lic = {str(l["lidnr"]): l.get("licentie") for l in DATA["leden"]}
    return [{"LIDNR": s(u["LIDNR"]), "CATEGORIE": s(u["CATEGORIE"]), "PUNTEN": s(u["PUNTEN"]),
             "LICENTIE": s(lic.get(str(u["LIDNR"])), "")} for u in DATA["tussenstand"]["uitslagen"]]


def api_deelnemers(run):
    """Season standing per member: the sum of the best AANTAL_MEETELLEND results in the member's licence
    category (points in hundredths). Only members with such a result are listed (Top3 needs one each)."""
    counts = {c["CATEGORIE"]: int(c["AANTAL_MEETELLEND"]) for c in DATA["tussenstand"]["categorieen"]}
    out = []
    for l in DATA["leden"]:
        lic, geb = l.get("licentie"), l.get("geboortedatum")
        pts = sorted((int(u["PUNTEN"]) for u in DATA["tussenstand"]["uitslagen"]
                      if str(u["LIDNR"]) == str(l["lidnr"]) and u["CATEGORIE"] == lic), reverse=True)
        if pts and geb:
            out.append({"VOORNAAM": s(l.get("voornaam"), ""), "ACHTERNAAM": s(l.get("achternaam"), ""),
                        "GESLACHT": s(l.get("geslacht"), "M"), "LICENTIE": s(lic), "LIDNR": s(l["lidnr"]),
                        "PUNTEN": str(sum(pts[:counts.get(lic, len(pts))])), "GEBOREN": s(geb)})
    return out


API = {n[4:]: f for n, f in globals().items() if n.startswith("api_")}


# ---------------------------------------------------------------- XML-RPC
def local(tag):
    return tag.rsplit("}", 1)[-1]


def summarize(kind, root):
    """Counts of the uploaded document, matched on local names (the start list has a namespace)."""
    if local(root.tag) != "survivalrun":
        raise Fault(4, "XML ongeldig: root element is geen survivalrun")
    top = {local(c.tag): c for c in root}
    def n(parent, tag):
        return sum(1 for c in top.get(parent, []) if local(c.tag) == tag)
    if kind == "startlijst":
        return "%d categorieen, %d deelnemers, %d startgroepen, %d groepen" % (
            n("cats", "cat"), n("deelnemers", "deelnemer"), n("startgroepen", "startgroep"), n("groepnamen", "groepnaam"))
    leden = sum(1 for e in root.iter() if local(e.tag) == "deelnemer") - n("deelnemers", "deelnemer")
    return "%d categorieen, %d deelnemers, %d groepen met %d groepsdeelnemers" % (
        n("cats", "cat"), n("deelnemers", "deelnemer"), n("deelnemers", "groep"), leden)


class Connector:
    def _dispatch(self, method, params):
        handler = {"sbn_uitslagen_ping_ws": self.ping, "sbn_startlijst_upload_ws": self.startlijst,
                   "sbn_uitslagen_upload_ws": self.uitslagen}.get(method)
        if handler is None:
            raise Fault(-32601, UNKNOWN_METHOD)
        if len(params) != handler.__code__.co_argcount - 1:
            raise Fault(3, "Onjuist aantal parameters voor %s" % method)
        return handler(*params)

    def _check(self, username, password, jaar):
        try:
            user, run = authenticate(username, password)
        except AuthError as e:
            raise Fault(1, str(e))
        if not run.get("rundatum") or season(run["rundatum"]) != str(jaar):
            raise Fault(2, "Gegevens wedstrijd onbekend")
        return user, run

    def ping(self, username, password, jaar):
        user, run = self._check(username, password, jaar)
        return "Welkom %s, wedstrijd %s (%s), seizoen %s" % (user["username"], run["naam"], run["run_id"], jaar)

    def _upload(self, kind, username, password, jaar, xml):
        user, run = self._check(username, password, jaar)
        try:
            root = ET.fromstring(xml.encode("utf-8"))
        except ET.ParseError as e:
            raise Fault(4, "XML ongeldig: %s" % e)
        summary = summarize(kind, root)
        with LOCK:
            UPLOADS[(kind, str(run["run_id"]))] = xml
            os.makedirs(UPLOAD_DIR, exist_ok=True)
            path = os.path.join(UPLOAD_DIR, "%s_%s.xml" % (kind, run["run_id"]))
            with open(path + ".tmp", "w", encoding="utf-8") as f:
                f.write(xml)
            os.replace(path + ".tmp", path)
        return "OK %s ontvangen voor wedstrijd %s: %s" % (kind, run["run_id"], summary)

    def startlijst(self, username, password, jaar, xml):
        return self._upload("startlijst", username, password, jaar, xml)

    def uitslagen(self, username, password, jaar, xml):
        return self._upload("uitslagen", username, password, jaar, xml)


RPC = SimpleXMLRPCDispatcher(allow_none=False, encoding="utf-8")
RPC.register_instance(Connector())


# ---------------------------------------------------------------- web pages
def page(title, header, rows):
    cells = lambda tag, r: "".join("<%s>%s</%s>" % (tag, html.escape(str(v or "")), tag) for v in r)
    body = "".join("<tr>%s</tr>" % cells("td", r) for r in rows) or "<tr><td>Nog niets gepubliceerd</td></tr>"
    return ("<!DOCTYPE html><html><head><meta charset='utf-8'><title>%s</title></head><body><h1>%s</h1>"
            "<table border='1'><tr>%s</tr>%s</table></body></html>") % (
        html.escape(title), html.escape(title), cells("th", header), body)


def stored(kind, run_id):
    with LOCK:
        xml = UPLOADS.get((kind, run_id))
    return ET.fromstring(xml.encode("utf-8")) if xml else None


def startlijst_page(run_id):
    root, rows, title = stored("startlijst", run_id), [], "Startlijst wedstrijd " + run_id
    if root is not None:
        title = "Startlijst " + "".join(e.text or "" for e in root if local(e.tag) == "naam")
        rows = [[d.get(a) for a in ("startnummer", "naam", "woonplaats", "catcode")]
                for d in root.iter() if local(d.tag) == "deelnemer"]
    return page(title, ["Startnr", "Naam", "Woonplaats", "Categorie"], rows)


def uitslag_page(run_id):
    root, rows, title = stored("uitslagen", run_id), [], "Uitslag wedstrijd " + run_id
    if root is not None:
        title = "Uitslag " + root.get("naam", "")
        for d in next((c for c in root if local(c.tag) == "deelnemers"), []):
            if local(d.tag) in ("deelnemer", "groep"):
                naam = d.get("groepnaam") or " ".join(filter(None, (d.get("voornaam"), d.get("tussenvoegsel"), d.get("achternaam"))))
                rows.append([d.get(a) for a in ("positie", "startnummer")] + [naam] +
                            [d.get(a) for a in ("catoms", "looptijd", "punten")])
    return page(title, ["Positie", "Startnr", "Naam", "Categorie", "Looptijd", "Punten"], rows)


# ---------------------------------------------------------------- HTTP
class Handler(BaseHTTPRequestHandler):
    def send(self, status, body, ctype):
        data = body.encode("utf-8") if isinstance(body, str) else body
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_json(self, status, obj):
        self.send(status, json.dumps(obj), "application/json; charset=utf-8")

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        path = urlparse(self.path).path.rstrip("/")
        if path == RPC_PATH:
            return self.send(200, RPC._marshaled_dispatch(body), "text/xml")
        name = path.rsplit("/", 1)[-1]
        if "/api/" not in path + "/" or name not in API:
            return self.send_json(404, {"error": "Onbekende api: " + name})
        form = {k: v[0] for k, v in parse_qs(body.decode("utf-8"), keep_blank_values=True).items()}
        try:
            user, run = authenticate(form.get("username", ""), form.get("password", ""))
        except AuthError as e:   # 400: Top3 treats only 400/404 (403 for the first call) as an error
            return self.send_json(400, {"error": str(e)})
        self.send_json(200, API[name](run))

    def do_GET(self):
        parts = urlparse(self.path).path.strip("/").split("/")
        if parts[:2] == ["uvponlineU", "index.php"] and len(parts) == 5:
            pages = {("startlijst", "toon_startlijst"): startlijst_page, ("uitslag_rt", "toonuitslag"): uitslag_page}
            fn = pages.get(tuple(parts[2:4]))
            if fn:
                return self.send(200, fn(parts[4]), "text/html; charset=utf-8")
        self.send(404, page("Niet gevonden", [], []), "text/html; charset=utf-8")


def main():
    global DATA, UPLOAD_DIR
    if len(sys.argv) < 2:
        sys.exit("usage: uvponline.py PORT [DATAFILE]")
    datafile = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "uvponline.json")
    with open(datafile, encoding="utf-8") as f:
        DATA = json.load(f)
    UPLOAD_DIR = os.path.join(os.path.dirname(os.path.abspath(datafile)), "uploads")
    if os.path.isdir(UPLOAD_DIR):
        for fn in os.listdir(UPLOAD_DIR):
            kind, _, rest = fn.partition("_")
            if fn.endswith(".xml") and kind in ("startlijst", "uitslagen"):
                with open(os.path.join(UPLOAD_DIR, fn), encoding="utf-8") as f:
                    UPLOADS[(kind, rest[:-4])] = f.read()
    server = ThreadingHTTPServer(("0.0.0.0", int(sys.argv[1])), Handler)
    print("uvponline stand-in on port %s, data %s" % (sys.argv[1], datafile), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
