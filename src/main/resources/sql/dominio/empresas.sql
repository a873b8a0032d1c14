SELECT codi_emp, nome_emp FROM empresa WHERE codi_emp IN ({text}) ORDER BY codi_emp
