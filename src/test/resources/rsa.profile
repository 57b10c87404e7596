banner=Remote Supervisor Adapter II
prompt=system> 
[vpd]
  Name               : vpd asm
[ifconfig eth0]
-state enabled
-b 00:14:5E:2A:9C:41
[vitals]
Firmware  1.10
[uptime]
up
[bios]
BIOS	BCE115A	1.02	2008-05-01	Active
[versions]
Diag	DSE112A	1.00	2008-04-01	Backup
BIOS	BCE115A	1.02	2008-05-01	Active
Boot order: default
[temps]
Temperature (Celsius)
   0       Ambient          24.00
   1       CPU 1 Error LED  41.00
Values in degrees
[readlog]
p1
p2
p3
p4
p5
p6
p7
p8
p9
p10
p11
p12
p13
p14
p15
[readlog next]
a1
a2
a3
a4
a5
a6
a7
a8
a9
a10
a11
a12
a13
a14
a15
[readlog next]
b1
b2
b3
b4
b5
b6
b7
b8
b9
b10
b11
b12
b13
b14
b15
[readlog next]
c1
c2
