SELECT d.cdempresa, d.cddepartamento, d.nmdepartamento, s.dsservico FROM wphd.departamento d LEFT JOIN wphd.servico s ON s.cddepartamento = d.cddepartamento ORDER BY d.cdempresa, d.cddepartamento
