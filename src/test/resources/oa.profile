banner=HP BladeSystem Onboard Administrator
prompt=OA> 
[SHOW OA INFO ALL]
Onboard Administrator
Product Name: BladeSystem c7000 Enclosure
[show server names]

Bay Server Name
--- -----------
  1 host-a
  2 host-b

Totals: 2 server blades installed, 1 powered on.
Enclosure: c7000
[show enclosure info]
Enclosure Information:
  Enclosure Name: Rack-7
  Part Number: 507019-B21
  Midplane Part Number: 414050-001
  Part Number: 416000-B21
[show server info all]
Server Blade #1 Information:
  Product Name: ProLiant BL460c G6
  Power: On
Server Blade #2 Information:
  Product Name: ProLiant BL460c G7
  Power: Off
[show power]
Present Power: 1200 Watts
Power Capacity: 4800 Watts
[show fan all]
Fan #1 information:
  Status: OK
  Speed: 47 percent
Fan #2 information:
  Status: Degraded
  Speed: 0 percent
[show enclosure temp]
Ambient    Bay 1    22C
[show interconnect temp]
Interconnect    Bay 3    35C
[show server eventlog 1]
<EVENT_LOG>
<EVENT><DESC>Power on</DESC></EVENT>
<EVENT><DESC>Fan fault</DESC></EVENT>
</EVENT_LOG>
[show syslog enclosure]
Jan  1 OA: login
Jan  2 OA: logout
END OF LOG
