SELECT cdproduto, dsproduto FROM wphd.produto WHERE cdempresa = {codi_emp} ORDER BY cdproduto
