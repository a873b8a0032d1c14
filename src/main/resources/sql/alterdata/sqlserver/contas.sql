SELECT cdempresa, cdconta, nmconta FROM wphd.conta ORDER BY cdempresa, cdconta
