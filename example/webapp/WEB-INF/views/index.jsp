<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="zen" uri="http://www.zenmemex.com/tags" %>
<html>
<body>
<h1>${siteTitle}</h1>
<p>Visitor: ${visitor}</p>
<p>Client certificate: ${x_ssl_client_fingerprint}</p>
<p><a href="<zen:actionUrl value="ExampleController:info" extension="json"/>">JSON</a></p>
<form method="post" action="<zen:actionUrl value="ExampleController:post"/>">
    <textarea name="content"></textarea>
    <button>Send</button>
</form>
</body>
</html>
