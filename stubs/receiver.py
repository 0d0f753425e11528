#!/usr/bin/env python3
"""Stand-in for the native receiver program (lib_hfprx_sh.so on a phone, a demodulator): a
device program that is not rebuilt here. It speaks the app's datagram protocol on Linux
abstract-namespace sockets:

- takes the NUL-terminated commands tune.rx1, tune.rx2 and exit on ru.pelrevel.demo.smeter.rx.in
  and prints each one it takes on its standard output;
- while it runs, sends status ('R') and messages ('M') packets to ru.pelrevel.demo.smeter.rx.data
  and waterfall rows, one palette index byte a pixel, to ru.pelrevel.demo.smeter.rx.wf;
- answers tune.rx1 with an AFC packet 'A' and tune.rx2 with 'B';
- stops on the exit command; stopped by SIGTERM or SIGINT, it first sends the exit packet.
"""
import argparse
import select
import signal
import socket
import struct
import time

PREFIX = "ru.pelrevel.demo.smeter."
HEADER = b"\x01\x5e"
EXIT_PACKET = HEADER + b"Xit"


def text32(text):
    return text.encode("cp1251", "replace")[:32].ljust(32, b"\0")


def main():
    parser = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    parser.add_argument("--text1", default="RX1  1700 kHz  S/N 12 dB")
    parser.add_argument("--text2", default="RX2  2100 kHz  S/N  8 dB")
    parser.add_argument("--messages", default="Receiver stand-in: no beacons heard")
    parser.add_argument("--lamp", type=int, default=2, help="lamp state, 0 is gray")
    parser.add_argument("--volume", type=int, default=10, help="0 to 15")
    parser.add_argument("--width", type=int, default=432, help="waterfall row width")
    parser.add_argument("--afc1", type=int, default=1701600, help="'A' answer, Hz")
    parser.add_argument("--afc2", type=int, default=2099400, help="'B' answer, Hz")
    parser.add_argument("--period", type=float, default=0.2, help="seconds between packets")
    args = parser.parse_args()

    status = (HEADER + b"R" + bytes([0, args.lamp & 0xff, 0, 0, 0, 0, args.volume & 0xff, 0, 0])
              + text32(args.text1) + text32(args.text2))
    messages = HEADER + b"M\0" + args.messages.encode("cp1251", "replace")
    row = bytes(x * 250 // args.width for x in range(args.width))

    sock = socket.socket(socket.AF_UNIX, socket.SOCK_DGRAM)
    sock.bind("\0" + PREFIX + "rx.in")

    def send(name, packet):
        try:
            sock.sendto(packet, "\0" + PREFIX + name)
        except OSError:
            pass  # the app has not bound that socket (yet)

    signalled = []
    for signum in (signal.SIGTERM, signal.SIGINT):
        signal.signal(signum, lambda *_: signalled.append(True))

    next_send = 0.0
    while not signalled:
        now = time.monotonic()
        if now >= next_send:
            send("rx.data", status)
            send("rx.data", messages)
            send("rx.wf", row)
            next_send = now + args.period
        if not select.select([sock], [], [], 0.02)[0]:
            continue
        command = sock.recv(512).split(b"\0")[0].decode("ascii", "replace")
        print(command, flush=True)
        if command == PREFIX + "tune.rx1":
            send("rx.data", HEADER + b"A\0" + struct.pack("<I", args.afc1))
        elif command == PREFIX + "tune.rx2":
            send("rx.data", HEADER + b"B\0" + struct.pack("<I", args.afc2))
        elif command == PREFIX + "exit":
            return
    send("rx.data", EXIT_PACKET)


if __name__ == "__main__":
    main()
