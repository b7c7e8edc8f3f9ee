#!/bin/bash
# Starts MariaDB and the GreenMail mail server on this machine, loads a fresh main database from the
# shipped schema, then builds and tests the whole program.
set -e
cd "$(dirname "$0")"
if [ ! -f /etc/mysql/mariadb.conf.d/99-moonlight.cnf ]; then
  printf '[mysqld]\nlower_case_table_names=1\n' > /etc/mysql/mariadb.conf.d/99-moonlight.cnf
fi
mysqladmin ping >/dev/null 2>&1 || service mariadb start
mysql -e "DROP DATABASE IF EXISTS centealerts"
mysql < 001_Test/src/main/resources/centealerts.sql
mysql < stubs/sql/equinox.sql
mysql -e "CREATE USER IF NOT EXISTS 'moonlight'@'localhost' IDENTIFIED BY 'moonlight'; GRANT ALL ON centealerts.* TO 'moonlight'@'localhost'"
./start-mail-server.sh
./start-ssh-server.sh
./start-h2-server.sh
mvn -B -q install
