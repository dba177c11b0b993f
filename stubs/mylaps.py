#!/usr/bin/env python3
# Plain stand-in for the MyLaps timing software: a TCP client that dials the program's
# passings server (Instellingen TCP port; started by a "Toon passings ..." button) and speaks
# the Exporter v2.1 text lines that pelnerix.uvp.database.TCPServer parses.
# Sends <Loc>@Pong@$, one Passing line per chip, prints every ack, then an empty line to close.
# Python 3 standard library only.
import argparse
import datetime
import re
import socket
import sys


def main():
    ap = argparse.ArgumentParser(description="MyLaps stand-in: send passings to UVP4j")
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=3097)
    ap.add_argument("--location", default="Finish", help="Start, Finish, Speaker or Checkpoint")
    ap.add_argument("--first", type=int, default=1, help="first message number")
    ap.add_argument("--time", help="time of day HH:mm:ss.SSS (default: now)")
    ap.add_argument("--timeout", type=float, default=15.0, help="seconds to wait for each ack")
    ap.add_argument("chips", nargs="+")
    a = ap.parse_args()
    for s in [a.location] + a.chips:
        if not s or any(ch in s for ch in "@|=\r\n"):
            sys.exit("invalid location or chip: %r" % s)
    if a.time and not re.fullmatch(r"\d\d:\d\d:\d\d\.\d\d\d", a.time):
        sys.exit("--time must be HH:mm:ss.SSS")  # any other format crashes the program's server

    sock = socket.create_connection((a.host, a.port), timeout=a.timeout)
    rf = sock.makefile("r", encoding="ascii", newline="\n")

    def send(line, expect_ack=True):
        print(">> " + line, flush=True)
        sock.sendall((line + "\r\n").encode("ascii"))
        if expect_ack:
            ack = rf.readline()
            if not ack:
                sys.exit("connection closed by the program (no ack)")
            print("<< " + ack.rstrip("\r\n"), flush=True)

    try:
        send(a.location + "@Pong@$")
        nr = a.first
        laps = {}
        for chip in a.chips:
            lap = laps[chip] = laps.get(chip, 0) + 1
            now = datetime.datetime.now()
            t = a.time or now.strftime("%H:%M:%S.") + "%03d" % (now.microsecond // 1000)
            rec = "t=%s|c=%s|ct=UH|d=%s|l=%d|dv=1|re=0|an=00000001|g=0|b=%d|n=%d" % (
                t, chip, now.strftime("%y%m%d"), lap, nr, nr)
            send("%s@Passing@%s@%d@$" % (a.location, rec, nr))
            nr += 1
        send("", expect_ack=False)  # empty line: the program closes this connection
        rf.read()                   # wait for the close
    except socket.timeout:
        sys.exit("timeout waiting for an ack (the program's TCP server may have died)")
    finally:
        sock.close()


if __name__ == "__main__":
    main()
