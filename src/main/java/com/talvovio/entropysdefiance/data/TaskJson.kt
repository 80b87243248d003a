package com.talvovio.entropysdefiance.data
