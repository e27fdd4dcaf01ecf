#!/usr/bin/env bash
# Installs Debian's INN (inn2), lets localhost read and post, starts it on port 119 and creates
# the groups the tests use. Safe to run again.
set -eu
export DEBIAN_FRONTEND=noninteractive
if [ ! -x /usr/lib/news/bin/rc.news ]; then
  apt-get install -y inn2 || true
  # The postinst fails when the host name does not resolve to a domain.
  sed -i 's/^#\?domain:.*/domain: localdomain/' /etc/news/inn.conf
  dpkg --configure -a
fi
# Connections from localhost get the reader (nnrpd) instead of the feed peer.
perl -0pi -e 's/peer ME \{.*?\}\s*//s' /etc/news/incoming.conf
# Connections to 127.0.0.2 must log in (user tester, password secret); 127.0.0.1 stays open.
if ! grep -q '^auth "login"' /etc/news/readers.conf; then
  perl -e 'print "tester:", crypt("secret", q($5$nntptest$)), "\n"' >/etc/news/nntp.passwd
  perl -pi -e 's/^(\s*)(hosts: "localhost, 127\.0\.0\.1, ::1, stdin")$/$1$2\n$1localaddress: "127.0.0.1, ::1"/' /etc/news/readers.conf
  printf '%s\n' 'auth "login" {' '    localaddress: "127.0.0.2"' '    auth: "ckpasswd -f /etc/news/nntp.passwd"' '}' \
    'access "login" {' '    users: "tester"' '    newsgroups: "*"' '    access: RPA' '}' >>/etc/news/readers.conf
fi
if ! (exec 3<>/dev/tcp/127.0.0.1/119) 2>/dev/null; then
  su news -s /bin/sh -c /usr/lib/news/bin/rc.news >/tmp/rc.news.log 2>&1 </dev/null
  for i in $(seq 1 60); do
    (exec 3<>/dev/tcp/127.0.0.1/119) 2>/dev/null && break
    sleep 1
  done
fi
for g in local.test local.test2 local.binaries local.nntp local.mail local.helpers local.home local.jobs local.read local.write; do
  /usr/lib/news/bin/ctlinnd newgroup "$g" y >/dev/null 2>&1 || true
done
echo "news server on localhost:119"
