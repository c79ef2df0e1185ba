#!/usr/bin/env python3
"""Stand-in for the inventory and purchase services, which are not available here.

Serves, from the data file beside it (NEIGHBOURS_DATA), on NEIGHBOURS_PORT (default 8091):
  GET /api/inventory/alerts/expiring?days=N   batches with stock left that expire within N days or have expired
  GET /api/inventory/reorder-suggestions      articles at or under their minimum stock
  GET /api/purchase-orders?openOnly=true|false
A call without a bearer token signed with the shared secret (JWT_SECRET) gets 401.
"""
import base64
import datetime
import hashlib
import hmac
import json
import os
import time
from decimal import Decimal
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DEFAULT_SECRET = "dev-only-shared-jwt-secret-change-me-in-production-min-256-bits-required"
DIGESTS = {"HS256": hashlib.sha256, "HS384": hashlib.sha384, "HS512": hashlib.sha512}
HERE = os.path.dirname(os.path.abspath(__file__))


def unb64(text):
    return base64.urlsafe_b64decode(text + "=" * (-len(text) % 4))


def valid_token(header, secret):
    if not header or not header.startswith("Bearer "):
        return False
    try:
        head, body, mac = header[len("Bearer "):].split(".")
        digest = DIGESTS[json.loads(unb64(head))["alg"]]
        expected = hmac.new(secret.encode("utf-8"), f"{head}.{body}".encode("ascii"), digest).digest()
        claims = json.loads(unb64(body))
        return hmac.compare_digest(expected, unb64(mac)) and claims.get("exp", 0) > time.time()
    except (ValueError, KeyError):
        return False


class Neighbours:
    def __init__(self, data):
        self.articles = {a["id"]: a for a in data["articles"]}
        self.batches = data["batches"]
        self.orders = data["purchaseOrders"]

    def stock(self, article_id):
        return sum((Decimal(str(b["remainingQuantity"])) for b in self.batches if b["articleId"] == article_id),
                   Decimal(0))

    def expiring(self, days, today):
        found = []
        for b in sorted(self.batches, key=lambda b: b["expiresInDays"]):
            remaining = Decimal(str(b["remainingQuantity"]))
            if remaining <= 0 or b["expiresInDays"] > days:
                continue
            article = self.articles[b["articleId"]]
            expiry = today + datetime.timedelta(days=b["expiresInDays"])
            days_left = (expiry - today).days
            found.append({"batchId": b["id"], "batchNumber": b["batchNumber"], "articleId": article["id"],
                          "articleName": article["name"], "unit": article["unit"], "expiryDate": expiry.isoformat(),
                          "daysLeft": days_left, "expired": days_left < 0, "remainingQuantity": remaining,
                          "valueAtCost": remaining * Decimal(str(b["unitCost"]))})
        return found

    def reorder_suggestions(self):
        found = []
        for article in self.articles.values():
            stock, minimum = self.stock(article["id"]), Decimal(str(article["minQuantity"]))
            if stock > minimum:
                continue
            sales = Decimal(str(article["dailySales"]))
            ordered = [o for o in self.orders if any(l["articleId"] == article["id"] for l in o["lines"])]
            last = min(ordered, key=lambda o: o["createdDaysAgo"], default=None)
            found.append({"articleId": article["id"], "articleName": article["name"], "unit": article["unit"],
                          "stock": stock, "minQuantity": minimum, "suggestedQuantity": 2 * minimum - stock,
                          "dailySales": sales,
                          "daysOfStockLeft": (stock / sales).quantize(Decimal("0.1")) if sales > 0 else None,
                          "lastSupplierId": last["supplierId"] if last else None})
        return found

    def purchase_orders(self, open_only, now):
        def instant(days_ago):
            return None if days_ago is None else (now - datetime.timedelta(days=days_ago)).strftime("%Y-%m-%dT%H:%M:%SZ")

        found = []
        for o in self.orders:
            if open_only and o["status"] not in ("SENT", "PARTIALLY_RECEIVED"):
                continue
            expected = o["expectedInDays"]
            lines = []
            for l in o["lines"]:
                ordered, received = Decimal(str(l["orderedQuantity"])), Decimal(str(l["receivedQuantity"]))
                article = self.articles[l["articleId"]]
                lines.append({"id": l["id"], "articleId": article["id"], "articleName": article["name"],
                              "unit": article["unit"], "orderedQuantity": ordered, "receivedQuantity": received,
                              "outstandingQuantity": max(ordered - received, Decimal(0)),
                              "unitPriceExclVat": Decimal(str(l["unitPriceExclVat"]))})
            found.append({"id": o["id"], "orderNumber": o["orderNumber"], "supplierId": o["supplierId"],
                          "supplierName": o["supplierName"], "status": o["status"],
                          "expectedDate": None if expected is None
                          else (now.date() + datetime.timedelta(days=expected)).isoformat(),
                          "sentAt": instant(o["sentDaysAgo"]), "createdAt": instant(o["createdDaysAgo"]),
                          "lines": lines})
        return found


def handler(neighbours, secret):
    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            url = urlparse(self.path)
            query = parse_qs(url.query)
            if not valid_token(self.headers.get("Authorization"), secret):
                return self.reply(401, {"error": "Unauthorized"})
            now = datetime.datetime.now(datetime.timezone.utc)
            try:
                if url.path == "/api/inventory/alerts/expiring":
                    return self.reply(200, neighbours.expiring(int(query["days"][0]), datetime.date.today()))
                if url.path == "/api/inventory/reorder-suggestions":
                    return self.reply(200, neighbours.reorder_suggestions())
                if url.path == "/api/purchase-orders":
                    return self.reply(200, neighbours.purchase_orders(
                        query.get("openOnly", ["false"])[0] == "true", now))
            except (KeyError, ValueError):
                return self.reply(400, {"error": "Bad Request"})
            self.reply(404, {"error": "Not Found"})

        def reply(self, status, body):
            data = json.dumps(body, ensure_ascii=False, default=float).encode("utf-8")
            self.send_response(status)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

    return Handler


def main():
    path = os.environ.get("NEIGHBOURS_DATA", os.path.join(HERE, "neighbours-data.json"))
    with open(path, encoding="utf-8") as f:
        neighbours = Neighbours(json.load(f))
    port = int(os.environ.get("NEIGHBOURS_PORT", "8091"))
    server = ThreadingHTTPServer(("127.0.0.1", port), handler(neighbours, os.environ.get("JWT_SECRET", DEFAULT_SECRET)))
    print(f"inventory and purchase stand-in on http://localhost:{port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
