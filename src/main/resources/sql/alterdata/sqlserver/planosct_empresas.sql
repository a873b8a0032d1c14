SELECT cdempresa, nmempresa FROM wphd.empresa ORDER BY cdempresa
