' Lists the serial ports as "name;description;manufacturer;service" lines, e.g.
' "COM3;USB Serial Device (COM3);Microsoft;usbser".
Set wmi = GetObject("winmgmts:\\.\root\cimv2")
Set re = New RegExp
re.Pattern = "\((COM[0-9]+)\)"
For Each dev In wmi.ExecQuery("SELECT * FROM Win32_PnPEntity WHERE ClassGuid = '{4d36e978-e325-11ce-bfc1-08002be10318}'")
	Set m = re.Execute(dev.Name & "")
	If m.Count > 0 Then WScript.Echo m(0).SubMatches(0) & ";" & dev.Name & ";" & dev.Manufacturer & ";" & dev.Service
Next
