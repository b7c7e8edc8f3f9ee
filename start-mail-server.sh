#!/bin/bash
# Starts GreenMail (from Maven Central) as this machine's mail server unless one is listening:
# SMTP on localhost:3025 and POP3 on localhost:3110, any user and password accepted.
cd "$(dirname "$0")"
(exec 3<>/dev/tcp/127.0.0.1/3025) 2>/dev/null && exit 0
mvn -q -B -N dependency:copy -Dartifact=com.icegreen:greenmail-standalone:1.6.15 \
  -DoutputDirectory=target/greenmail -Dmdep.stripVersion=true
nohup java -Dgreenmail.setup.test.smtp -Dgreenmail.setup.test.pop3 -Dgreenmail.hostname=127.0.0.1 \
  -Dgreenmail.auth.disabled -jar target/greenmail/greenmail-standalone.jar > target/greenmail/greenmail.log 2>&1 &
for i in $(seq 1 30); do
  (exec 3<>/dev/tcp/127.0.0.1/3025) 2>/dev/null && exit 0
  sleep 1
done
echo "GreenMail did not start" >&2
exit 1
