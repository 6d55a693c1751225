#!/usr/bin/env bash
# Starts the program with its stand-ins, from the project's root:
#   stubs/run.sh              Monitor conf 01         (the sample company: mail, then requests)
#   stubs/run.sh <IDDT>       Monitor conf 01 <IDDT>  (stamp and sign one document)
#   stubs/run.sh <args...>    Monitor <args...>       (two or more: Monitor's own arguments)
#   stubs/run.sh stop         stops the stand-ins this script started
# Builds when target/classes is missing; starts GreenMail (SMTP 25, POP3 110, IMAP 143) and the
# tax-service stand-in (8443) unless their ports already answer, and leaves them running; makes
# run/data/dte (schema and sample company) when it is missing. Logs and pids go to run/log/.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD RUN=$PWD/run LOG=$PWD/run/log
GM_VERSION=1.6.15 GM_JAR=target/greenmail-standalone-1.6.15.jar
SII_PORT=8443 JKS=$PWD/run/sii-standin.jks
JAVA=(java -Dfile.encoding=ISO-8859-1)
mkdir -p "$LOG" "$RUN/tmp"

# mvn, quiet: its output (which Maven 3.8 pads with colour codes even when quiet) only on failure
mvnq() { local out; out=$(mvn -B -q "$@" 2>&1) || { echo "$out" >&2; return 1; }; }

up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

# start <name> <port> <command...>: runs the command in the background unless the port answers
start() {
	local name=$1 port=$2; shift 2
	up "$port" && return
	nohup "$@" >"$LOG/$name.log" 2>&1 &
	echo $! >"$LOG/$name.pid"
	for _ in $(seq 60); do up "$port" && { echo "$name up on port $port"; return; }; sleep 0.5; done
	echo "$name did not start, see $LOG/$name.log" >&2
	exit 1
}

if [ "${1-}" = stop ]; then
	for name in greenmail sii; do
		[ -f "$LOG/$name.pid" ] || continue
		kill "$(cat "$LOG/$name.pid")" 2>/dev/null && echo "$name stopped" || true
		rm -f "$LOG/$name.pid"
	done
	exit 0
fi

[ -d target/classes ] || mvnq -DskipTests compile
[ -f target/classpath.txt ] || mvnq dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
[ -f "$GM_JAR" ] || mvnq dependency:copy -Dartifact=com.icegreen:greenmail-standalone:$GM_VERSION -DoutputDirectory=target
CP=$ROOT/target/classes:$(cat target/classpath.txt)

start greenmail 143 "${JAVA[@]}" -Dgreenmail.setup.smtp -Dgreenmail.setup.pop3 -Dgreenmail.setup.imap \
	-Dgreenmail.users=sii:sii@empresa01.cl,dte:dte@empresa01.cl -Dgreenmail.users.login=email -jar "$GM_JAR"
start sii $SII_PORT "${JAVA[@]}" -cp "$CP" standin.SiiServer $SII_PORT "$JKS"

cd "$RUN"
if [ ! -f data/dte.mv.db ]; then
	"${JAVA[@]}" -cp "$CP" org.h2.tools.RunScript -url "jdbc:h2:./data/dte;MODE=MSSQLServer" -user sa \
		-script "$ROOT/src/main/resources/schema.sql"
	"${JAVA[@]}" -cp "$CP" standin.Sample "$ROOT/stubs/sample.sql" localhost:$SII_PORT
	echo "database run/data/dte made with the sample company"
fi

if [ $# -eq 0 ]; then set -- conf 01; elif [ $# -eq 1 ]; then set -- conf 01 "$1"; fi
exec "${JAVA[@]}" -Djavax.net.ssl.trustStore="$JKS" -Djavax.net.ssl.trustStorePassword=standin \
	-cp "$CP" cl.random.dte.Monitor "$@"
