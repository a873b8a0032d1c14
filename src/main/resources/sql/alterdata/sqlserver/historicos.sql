SELECT cdhistorico, dshistorico FROM wphd.historico ORDER BY cdhistorico
