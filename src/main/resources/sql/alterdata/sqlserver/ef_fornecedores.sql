SELECT cdempresa, cdfornecedor, nmfornecedor FROM wphd.fornecedor ORDER BY cdempresa, cdfornecedor
