#!/usr/bin/env bash
# Stand-in for the web browser (see README): appends the URL it is given to browser.log in the
# folder it runs in and, when the URL points at the stand-in sign-in server on loopback, fetches it
# with curl -k and logs the answer (status and redirect target). It fetches nothing else.
url="${!#}"
log=browser.log
echo "open $url" >> "$log"
case "$url" in
  https://localhost:*|https://127.0.0.1:*)
    curl -ksS -o /dev/null -w 'answer %{http_code} %{redirect_url}\n' "$url" >> "$log" 2>&1 ;;
esac
