#!/usr/bin/env python3
"""Stand-in for the sign-in service, which is not available here.

Prints a user token for a role and a full name, signed with the shared secret
(JWT_SECRET, same default as the service), in the shape JwtAuthenticationFilter reads:
subject (a UUID), username, fullName, role.

    python3 stubs/signin.py ADMIN "Мария Петрова" [username] [hours]
"""
import base64
import hashlib
import hmac
import json
import os
import sys
import time
import uuid

DEFAULT_SECRET = "dev-only-shared-jwt-secret-change-me-in-production-min-256-bits-required"
# The HMAC strength follows the key length, as on the service's side.
ALGORITHMS = [(64, "HS512", hashlib.sha512), (48, "HS384", hashlib.sha384), (32, "HS256", hashlib.sha256)]


def b64(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode("ascii")


def sign(claims, secret):
    key = secret.encode("utf-8")
    name, digest = next((n, d) for size, n, d in ALGORITHMS if len(key) >= size)
    head = b64(json.dumps({"alg": name, "typ": "JWT"}).encode("utf-8"))
    body = b64(json.dumps(claims, ensure_ascii=False).encode("utf-8"))
    mac = hmac.new(key, f"{head}.{body}".encode("ascii"), digest).digest()
    return f"{head}.{body}.{b64(mac)}"


def main(args):
    if len(args) < 2:
        sys.exit(__doc__)
    role, full_name = args[0], args[1]
    username = args[2] if len(args) > 2 else role.lower()
    hours = float(args[3]) if len(args) > 3 else 8
    now = int(time.time())
    claims = {"sub": str(uuid.uuid5(uuid.NAMESPACE_URL, "user:" + username)), "username": username,
              "fullName": full_name, "role": role, "iat": now, "exp": now + int(hours * 3600)}
    print(sign(claims, os.environ.get("JWT_SECRET", DEFAULT_SECRET)))


if __name__ == "__main__":
    main(sys.argv[1:])
