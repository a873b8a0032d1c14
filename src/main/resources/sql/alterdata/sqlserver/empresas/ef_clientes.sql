SELECT cdcliente, nmcliente FROM wphd.cliente WHERE cdempresa = {codi_emp} ORDER BY cdcliente
