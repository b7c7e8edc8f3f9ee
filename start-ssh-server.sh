#!/bin/bash
# Starts Debian's openssh-server on this machine for Test.sshtest, with a key made for the run:
# target/ssh/id_ecdsa (authorised for this user) and target/ssh/known_hosts.
set -e
cd "$(dirname "$0")"
mkdir -p target/ssh ~/.ssh /run/sshd
[ -f target/ssh/id_ecdsa ] || ssh-keygen -q -t ecdsa -b 256 -m PEM -N '' -f target/ssh/id_ecdsa
grep -qf target/ssh/id_ecdsa.pub ~/.ssh/authorized_keys 2>/dev/null || cat target/ssh/id_ecdsa.pub >> ~/.ssh/authorized_keys
chmod 700 ~/.ssh; chmod 600 ~/.ssh/authorized_keys
ssh-keygen -A >/dev/null
pgrep -x sshd >/dev/null || /usr/sbin/sshd
for i in $(seq 1 20); do
  ssh-keyscan -t ecdsa localhost > target/ssh/known_hosts 2>/dev/null && [ -s target/ssh/known_hosts ] && exit 0
  sleep 1
done
echo "sshd did not start" >&2
exit 1
