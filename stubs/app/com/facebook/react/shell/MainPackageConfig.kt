/* Stand-in for React Native's MainPackageConfig (React Native is not served here). */
package com.facebook.react.shell

import com.facebook.imagepipeline.core.ImagePipelineConfig

class MainPackageConfig(val frescoConfig: ImagePipelineConfig)
