-- Sample company '01' (EMPRESA DEMO, 76123456-0) for the stand-ins: its settings, its ERP
-- entities, two documents to stamp (a factura, 33, and a boleta, 39), a sales book and a
-- cession. standin.Sample adds the key store, the CAFs and sii.server. The factura is issued to
-- the company itself, so that what it mails out comes back to its own exchange mailbox. The
-- mailboxes are read from the first run on (previos.ini 0 hours back).
INSERT INTO CONFIGP (EMPRESA, RUT, NRORESOL, FECHRESOL, FIRMAELEC) VALUES ('01', '76123456-0', 0, '2026-01-01', '11111111-1');

INSERT INTO MAEEN (KOEN, SUEN, RTEN, TIPOSUC, NOKOEN, EMAIL) VALUES ('76123456', '', '76123456', 'P', 'EMPRESA DEMO', 'dte@empresa01.cl');
INSERT INTO MAEEDO (TIDO, NUDO, ENDO, SUENDO) VALUES ('FCV', '0000000001', '76123456', '');

INSERT INTO FDTECONF (EMPRESA, CAMPO, VALOR, ACTIVO, ULTMODIF) VALUES
 ('01', 'retry.intentos', '3', 1, GETDATE()),
 ('01', 'dte.keystore.pass', 'dtetest', 1, GETDATE()),
 ('01', 'dte.keystore.key.pass', 'dtetest', 1, GETDATE()),
 ('01', 'dte.peticion.locktime', '5', 1, GETDATE()),
 ('01', 'retry.mail.host', 'localhost', 1, GETDATE()),
 ('01', 'retry.mail.from', 'dte@empresa01.cl', 1, GETDATE()),
 ('01', 'retry.mail.to', 'alertas@empresa01.cl', 1, GETDATE()),
 ('01', 'retry.mail.subject', 'Sobre no recibido por el SII', 1, GETDATE()),
 ('01', 'retry.mail.content', 'Se agotaron los reintentos de envio al SII.', 1, GETDATE()),
 ('01', 'cesion.mail', 'cesiones@empresa01.cl', 1, GETDATE()),
 ('01', 'mail.host', 'localhost', 1, GETDATE()),
 ('01', 'mail.user', 'sii@empresa01.cl', 1, GETDATE()),
 ('01', 'mail.pass', 'sii', 1, GETDATE()),
 ('01', 'mail.type', 'imap', 1, GETDATE()),
 ('01', 'mail.intercambio.host', 'localhost', 1, GETDATE()),
 ('01', 'mail.intercambio.user', 'dte@empresa01.cl', 1, GETDATE()),
 ('01', 'mail.intercambio.pass', 'dte', 1, GETDATE()),
 ('01', 'mail.intercambio.type', 'imap', 1, GETDATE()),
 ('01', 'app.mail.previos.ini', '0', 1, GETDATE()),
 ('01', 'app.mail.intercambio.previos.ini', '0', 1, GETDATE()),
 ('01', 'receptor.mail.host', 'localhost', 1, GETDATE()),
 ('01', 'receptor.mail.from', 'dte@empresa01.cl', 1, GETDATE()),
 ('01', 'receptor.mail.user', 'dte@empresa01.cl', 1, GETDATE()),
 ('01', 'receptor.mail.pass', 'dte', 1, GETDATE()),
 ('01', 'receptor.mail.subject', 'Documento _FOLIO_ de _EMPRESAEMI_', 1, GETDATE()),
 ('01', 'receptor.mail.content', 'Estimados _EMPRESAREC_: se adjunta el documento tributario electronico.', 1, GETDATE()),
 ('01', 'emisor.mail.host', 'localhost', 1, GETDATE()),
 ('01', 'emisor.mail.from', 'dte@empresa01.cl', 1, GETDATE()),
 ('01', 'emisor.mail.user', 'dte@empresa01.cl', 1, GETDATE()),
 ('01', 'emisor.mail.pass', 'dte', 1, GETDATE()),
 ('01', 'emisor.mail.acuse.subject', 'Acuse de recibo _ARCHIVO_', 1, GETDATE()),
 ('01', 'emisor.mail.acuse.content', 'Estimados _EMPRESAREC_: se adjunta el acuse de recibo del envio.', 1, GETDATE()),
 ('01', 'emisor.mail.rev.subject', 'Resultado de revision folio _FOLIO_', 1, GETDATE()),
 ('01', 'emisor.mail.rev.content', 'Estimados _EMPRESAREC_: se adjunta la respuesta comercial.', 1, GETDATE()),
 ('01', 'emisor.mail.recibo.subject', 'Recibo de mercaderias folio _FOLIO_', 1, GETDATE()),
 ('01', 'emisor.mail.recibo.content', 'Estimados _EMPRESAREC_: se adjunta el recibo de mercaderias.', 1, GETDATE());

INSERT INTO FPASODT (XML, IDMAEEDO, TIDO, NUDO, ENDO) VALUES ('<Documento xmlns="http://www.sii.cl/SiiDte" ID="F1T33"><Encabezado><IdDoc><TipoDTE>33</TipoDTE><Folio>1</Folio><FchEmis>2026-12-01</FchEmis></IdDoc><Emisor><RUTEmisor>76123456-0</RUTEmisor><RznSoc>EMPRESA DEMO</RznSoc><GiroEmis>SERVICIOS</GiroEmis><Acteco>620200</Acteco><DirOrigen>CALLE UNO 100</DirOrigen><CmnaOrigen>SANTIAGO</CmnaOrigen></Emisor><Receptor><RUTRecep>76123456-0</RUTRecep><RznSocRecep>EMPRESA DEMO</RznSocRecep><GiroRecep>SERVICIOS</GiroRecep><DirRecep>CALLE UNO 100</DirRecep><CmnaRecep>SANTIAGO</CmnaRecep></Receptor><Totales><MntNeto>1000</MntNeto><TasaIVA>19</TasaIVA><IVA>190</IVA><MntTotal>1190</MntTotal></Totales></Encabezado><Detalle><NroLinDet>1</NroLinDet><NmbItem>Servicio de soporte</NmbItem><QtyItem>1</QtyItem><PrcItem>1000</PrcItem><MontoItem>1000</MontoItem></Detalle><TED version="1.0"><DD><RE>76123456-0</RE><TD>33</TD><F>1</F><FE>2026-12-01</FE><RR>76123456-0</RR><RSR>EMPRESA DEMO</RSR><MNT>1190</MNT><IT1>Servicio de soporte</IT1><CAF version="1.0"></CAF><TSTED></TSTED></DD><FRMT algoritmo="SHA1withRSA"></FRMT></TED><TmstFirma></TmstFirma></Documento>', 1, 'FCV', '0000000001', '76123456');
INSERT INTO FPASODT (XML, IDMAEEDO, TIDO, NUDO, ENDO) VALUES ('<Documento xmlns="http://www.sii.cl/SiiDte" ID="F1T39"><Encabezado><IdDoc><TipoDTE>39</TipoDTE><Folio>1</Folio><FchEmis>2026-12-01</FchEmis><IndServicio>3</IndServicio></IdDoc><Emisor><RUTEmisor>76123456-0</RUTEmisor><RznSocEmisor>EMPRESA DEMO</RznSocEmisor><GiroEmisor>SERVICIOS</GiroEmisor></Emisor><Receptor><RUTRecep>66666666-6</RUTRecep></Receptor><Totales><MntTotal>1190</MntTotal></Totales></Encabezado><Detalle><NroLinDet>1</NroLinDet><NmbItem>Venta mesón</NmbItem><QtyItem>1</QtyItem><PrcItem>1190</PrcItem><MontoItem>1190</MontoItem></Detalle><TED version="1.0"><DD><RE>76123456-0</RE><TD>39</TD><F>1</F><FE>2026-12-01</FE><RR>66666666-6</RR><RSR>CLIENTE</RSR><MNT>1190</MNT><IT1>Venta mesón</IT1><CAF version="1.0"></CAF><TSTED></TSTED></DD><FRMT algoritmo="SHA1withRSA"></FRMT></TED><TmstFirma></TmstFirma></Documento>', 2, 'BLV', '0000000001', '66666666');

INSERT INTO FMAELIB (XML) VALUES ('<Caratula><RutEmisorLibro>76123456-0</RutEmisorLibro><RutEnvia>11111111-1</RutEnvia><PeriodoTributario>2026-12</PeriodoTributario><FchResol>2026-01-01</FchResol><NroResol>0</NroResol><TipoOperacion>VENTA</TipoOperacion><TipoLibro>MENSUAL</TipoLibro><TipoEnvio>TOTAL</TipoEnvio></Caratula><ResumenPeriodo><TotalesPeriodo><TpoDoc>33</TpoDoc><TotDoc>1</TotDoc><TotMntNeto>1000</TotMntNeto><TotMntIVA>190</TotMntIVA><TotMntTotal>1190</TotMntTotal></TotalesPeriodo></ResumenPeriodo>');
INSERT INTO FMAELIB (XML) VALUES ('<DocumentoAEC ID="AEC1"><Caratula version="1.0"><RutCedente>76123456-0</RutCedente><RutCesionario>77654321-7</RutCesionario><NmbContacto>EMPRESA DEMO</NmbContacto><MailContacto>cesiones@empresa01.cl</MailContacto><TmstFirmaEnvio></TmstFirmaEnvio></Caratula><Cesiones><DTECedido version="1.0"><DocumentoDTECedido xmlns="http://www.sii.cl/SiiDte" ID="DTEC1"><DTE version="1.0"><Documento ID="F1T33"><Encabezado><IdDoc><TipoDTE>33</TipoDTE><Folio>1</Folio><FchEmis>2026-12-01</FchEmis></IdDoc><Emisor><RUTEmisor>76123456-0</RUTEmisor></Emisor><Receptor><RUTRecep>76123456-0</RUTRecep></Receptor><Totales><MntTotal>1190</MntTotal></Totales></Encabezado><TmstFirma></TmstFirma></Documento></DTE><TmstFirma></TmstFirma></DocumentoDTECedido></DTECedido><Cesion version="1.0"><DocumentoCesion xmlns="http://www.sii.cl/SiiDte" ID="CES1"><SeqCesion>1</SeqCesion><IdDTE><TipoDTE>33</TipoDTE><RUTEmisor>76123456-0</RUTEmisor><RUTReceptor>76123456-0</RUTReceptor><Folio>1</Folio><FchEmis>2026-12-01</FchEmis><MntTotal>1190</MntTotal></IdDTE><Cedente><RUT>76123456-0</RUT></Cedente><Cesionario><RUT>77654321-7</RUT></Cesionario><MontoCesion>1190</MontoCesion><UltimoVencimiento>2027-01-01</UltimoVencimiento><TmstCesion></TmstCesion></DocumentoCesion></Cesion></Cesiones></DocumentoAEC>');
