SELECT e.cdempresa, e.nmempresa, c.cdconta, c.nmconta FROM wphd.empresa e JOIN wphd.conta c ON c.cdempresa = e.cdempresa ORDER BY e.cdempresa, c.cdconta
