banner=Dell Chassis Management Controller
prompt=$ 
[racadm getsysinfo]
Chassis Model = PowerEdge M1000e
Power Status = 1
Redundancy = 0
[getfanreqinfo]
Fan-1   OK     3000
Fan-2   Failed
[getpsuinfo]
PSU-1   OK     2360
[getsel -i]
Number of records: 22
[getsel -s 3]
e1
e2
e3
e4
e5
e6
e7
e8
e9
e10
e11
e12
e13
e14
e15
e16
e17
e18
e19
e20
[getsel -s 1]
e1
e2
e3
e4
e5
e6
e7
e8
e9
e10
e11
e12
e13
e14
e15
e16
e17
e18
e19
e20
e21
e22
