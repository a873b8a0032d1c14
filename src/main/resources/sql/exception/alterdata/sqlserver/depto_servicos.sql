SELECT cdempresa, cddepartamento, nmdepartamento FROM wphd.departamento ORDER BY cdempresa, cddepartamento
