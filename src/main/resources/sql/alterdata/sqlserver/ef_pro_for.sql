SELECT cdempresa, cdproduto, cdfornecedor FROM wphd.produto ORDER BY cdempresa, cdproduto
