banner=BladeCenter Advanced Management Module
prompt=system> 
prompt.env -T blade[1]=system:blade[1]> 
[info]
Product: BladeCenter-S
[?]
Unit ID: PDU-07
[ver]
Switched Rack PDU
Model: AP7921
[list]
system
  mm[1]   primary
[env -T blade[1]]
OK
