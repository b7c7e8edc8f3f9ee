#!/bin/bash
# Starts an H2 server (from Maven Central) on localhost:9092 as the stand-in for the SQL Server and
# Oracle core systems, and loads a fresh copy of their tables: database "consolidated" (SQL Server
# mode, stubs/sql/sqlserver.sql) and "cards" (Oracle mode, stubs/sql/oracle.sql); user sa, no
# password.
set -e
cd "$(dirname "$0")"
H2=target/h2lib/h2.jar
[ -f $H2 ] || mvn -q -B -N dependency:copy -Dartifact=com.h2database:h2:2.3.232 -DoutputDirectory=target/h2lib -Dmdep.stripVersion=true
if ! (exec 3<>/dev/tcp/127.0.0.1/9092) 2>/dev/null; then
  mkdir -p target/h2
  nohup java -cp $H2 org.h2.tools.Server -tcp -tcpPort 9092 -ifNotExists -baseDir "$PWD/target/h2" > target/h2/server.log 2>&1 &
  for i in $(seq 1 30); do (exec 3<>/dev/tcp/127.0.0.1/9092) 2>/dev/null && break; sleep 1; done
fi
java -cp $H2 org.h2.tools.RunScript -url "jdbc:h2:tcp://localhost:9092/consolidated;MODE=MSSQLServer" -user sa -script stubs/sql/sqlserver.sql
java -cp $H2 org.h2.tools.RunScript -url "jdbc:h2:tcp://localhost:9092/cards;MODE=Oracle" -user sa -script stubs/sql/oracle.sql
