# Sample profile for the device stand-in: an RSA II service processor.
banner=Remote Supervisor Adapter II
prompt=system> 
[vpd]
SPM Information:
  Name               : RSA II
  Type               : RSA II
  Firmware Version   : 1.10
Asic Version:
  Name               : vpd asm
  Type               : dev
  Revision           : 1.5
[ifconfig eth0]
-state enabled
-c auto
-i 192.0.2.10
-b 00:14:5E:2A:9C:41
[info]
SN#: RSA II service processor
Name: rsa2_card
[temps]
Temperature (Celsius)
   Number  Name (i.e location)       Reading     Hard Limit
   ------------------------------------------------------------
   0       Ambient                   24.00       45.00
   1       CPU 1                     41.00       70.00
   2       CPU 2                     39.00       70.00
[syshealth]
System Health: Normal
